package norterex;

class NoOpListener
  implements Toggle
{
  @Override
  public void show()
  {
  }

  @Override
  public void hide()
  {
  }
}

package norterex;

class EdtRunnerToggle
  implements Toggle
{
  @Override
  public void show()
  {
    EdtRunner.show();
  }

  @Override
  public void hide()
  {
    EdtRunner.hide();
  }
}

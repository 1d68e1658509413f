package norterex;

class EdtRunnerToggle
  implements Toggle
{
  @Override
  public void show()
  {
    EdtRunner.assertEdt();
  }

  @Override
  public void hide()
  {
    EdtRunner.assertNotEdt();
  }
}

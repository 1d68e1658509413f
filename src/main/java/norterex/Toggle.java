package norterex;

public abstract interface Toggle
{
  public static final Toggle SHOW = new EdtRunnerToggle();
  public static final Toggle HIDE = new NoOpListener();

  public abstract void show();

  public abstract void hide();
}

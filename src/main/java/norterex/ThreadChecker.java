package norterex;

public interface ThreadChecker
{
  ThreadChecker STRICT = new EdtRunnerToggle();
  ThreadChecker NONE = new NoOpThreadChecker();

  void assertEdt();

  void assertNotEdt();
}

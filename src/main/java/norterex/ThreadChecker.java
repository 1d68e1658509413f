/*
 * Asserts that the caller is or is not on the EDT; STRICT and NONE are shared ready instances.
 */
package norterex;

public interface ThreadChecker
{
  ThreadChecker STRICT = new EdtThreadChecker();
  ThreadChecker NONE = new NoOpThreadChecker();

  void assertEdt();

  void assertNotEdt();
}

/*
 * A ThreadChecker whose two assertions check nothing and never throw.
 */
package norterex;

class NoOpThreadChecker
  implements ThreadChecker
{
  @Override
  public void assertEdt()
  {
  }

  @Override
  public void assertNotEdt()
  {
  }
}

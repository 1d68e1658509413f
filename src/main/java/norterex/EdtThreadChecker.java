/*
 * ThreadChecker that forwards both assertions to the matching static EdtRunner checks.
 */
package norterex;

class EdtThreadChecker
  implements ThreadChecker
{
  @Override
  public void assertEdt()
  {
    EdtRunner.assertEdt();
  }

  @Override
  public void assertNotEdt()
  {
    EdtRunner.assertNotEdt();
  }
}

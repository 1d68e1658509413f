/*
 * Diff view side; both factory methods return only left or right, never unified.
 */
package norterex;

public enum DiffSide
{
  left,
  right,
  unified;

  public static DiffSide sideFromFlag(boolean isSideA)
  {
    return isSideA ? left : right;
  }

  public static DiffSide sideOf(Side side)
  {
    return side.isLeft() ? left : right;
  }
}

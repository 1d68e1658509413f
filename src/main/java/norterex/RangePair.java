/*
 * Pair of left and right ranges compared by value. Because equals and hashCode both use only the
 * two ranges, equal pairs behave as the same key in hash maps and sets.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

final class RangePair {
  @NotNull
  final Range left;
  @NotNull
  final Range right;

  RangePair(@NotNull Range left, @NotNull Range right) {
    this.left = left;
    this.right = right;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof RangePair other && left.equals(other.left) && right.equals(other.right);
  }

  @Override
  public int hashCode() {
    return Objects.hash(left, right);
  }
}

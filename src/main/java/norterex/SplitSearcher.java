/*
 * Runs a dynamic-programming pass over the rectangle of grid points between anchor and limit,
 * stepping away from the anchor by -1 or +1 on both axes. Each point's value is the best sum of
 * pair scores over diagonal, x-only and y-only steps back toward the anchor. The point with the
 * highest value that the filter accepts is returned.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Finds the point accepted by the filter from which the best-scoring path reaches the anchor
// (searchForward: limit before the anchor) or which is best reached from the anchor (searchBackward: limit after it).
final class SplitSearcher {
  @Nullable
  SplitPoint searchForward(@NotNull SequencePairDiff pair, @NotNull GridPoint anchor, @NotNull GridPoint limit,
                           @NotNull PointFilter filter, @NotNull SearchContext context) throws SearchAbortedException {
    return search(pair, anchor, limit, filter, context, -1);
  }

  @Nullable
  SplitPoint searchBackward(@NotNull SequencePairDiff pair, @NotNull GridPoint anchor, @NotNull GridPoint limit,
                            @NotNull PointFilter filter, @NotNull SearchContext context) throws SearchAbortedException {
    return search(pair, anchor, limit, filter, context, 1);
  }

  @Nullable
  private static SplitPoint search(SequencePairDiff pair, GridPoint anchor, GridPoint limit, PointFilter filter,
                                   SearchContext context, int direction) throws SearchAbortedException {
    // width spans y and height spans x, both inclusive; anchor (5,2) with limit (3,2) gives height
    // 3 and width 1.
    final int width = Math.abs(limit.y() - anchor.y()) + 1;
    final int height = Math.abs(limit.x() - anchor.x()) + 1;
    // Only the row before is kept; previous is null while i is 0, and the i > 0 guards keep it
    // from being read then.
    int[] previous = null;
    SplitPoint best = null;
    int bestScore = Integer.MIN_VALUE;
    for (int i = 0; i < height; i++) {
      context.check();
      final int x = anchor.x() + direction * i;
      final int[] current = new int[width];
      for (int j = 0; j < width; j++) {
        final int y = anchor.y() + direction * j;
        int value;
        // The anchor scores 0, and every other value is built from it.
        if (i == 0 && j == 0) {
          value = 0;
        }
        else {
          // Starts at MIN_VALUE so the best of the up to three incoming moves replaces it.
          value = Integer.MIN_VALUE;
          if (i > 0 && j > 0) {
            value = Math.max(value, previous[j - 1] + step(pair, x, y, x - direction, y - direction));
          }
          if (i > 0) {
            value = Math.max(value, previous[j] + step(pair, x, y, x - direction, y));
          }
          if (j > 0) {
            value = Math.max(value, current[j - 1] + step(pair, x, y, x, y - direction));
          }
        }
        current[j] = value;
        // Strict > keeps the first point reached with the top score, in row order away from the
        // anchor; points the filter rejects still feed later values.
        if (value > bestScore && filter.accept(x, y)) {
          bestScore = value;
          best = new SplitPoint(x, y);
        }
      }
      previous = current;
    }
    // Stays null unless some accepted point scored above Integer.MIN_VALUE.
    return best;
  }

  private static int step(SequencePairDiff pair, int x, int y, int nearX, int nearY) {
    // Orders the two points so computeScore gets the lower corner first in either search
    // direction.
    return pair.computeScore(Math.min(x, nearX), Math.min(y, nearY), Math.max(x, nearX), Math.max(y, nearY));
  }
}

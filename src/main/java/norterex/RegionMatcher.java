/*
 * Finds the highest-scoring local alignment between two sequences using a dynamic program that
 * keeps only two rows. Each cell stores the best score of a path ending at (a, b) together with
 * the position where that path began, so the region's bounds come out without a traceback. The
 * search context is checked once per row, which lets long searches be aborted.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// The best-scoring local alignment of two blocks (Smith-Waterman over the model's step scores).
final class RegionMatcher {
  @Nullable
  MatchRegion findRegion(@NotNull SequencePairDiff pair, @NotNull SearchContext context) throws SearchAbortedException {
    final int n = pair.lengthA();
    final int m = pair.lengthB();
    int[] score = new int[m + 1];
    // Indexed by b: fromA and fromB hold the start position of the best path ending in that cell
    // of the previous row.
    int[] fromA = new int[m + 1];
    int[] fromB = new int[m + 1];
    for (int b = 0; b <= m; b++) {
      // Row zero has score zero, and each cell starts at (0, b).
      fromB[b] = b;
    }
    ScoringNode best = null;
    for (int a = 1; a <= n; a++) {
      context.check();
      final int[] nextScore = new int[m + 1];
      final int[] nextA = new int[m + 1];
      final int[] nextB = new int[m + 1];
      // Column zero of a new row has score zero and starts at (a, 0).
      nextA[0] = a;
      for (int b = 1; b <= m; b++) {
        // Starting from zero, with the current cell as its own start, lets a fresh alignment begin
        // here whenever every move scores zero or less.
        int value = 0;
        int startA = a;
        int startB = b;
        final int diagonal = score[b - 1] + pair.computeScore(a - 1, b - 1, a, b);
        if (diagonal > value) {
          value = diagonal;
          startA = fromA[b - 1];
          startB = fromB[b - 1];
        }
        final int skipA = score[b] + pair.computeScore(a - 1, b, a, b);
        if (skipA > value) {
          value = skipA;
          startA = fromA[b];
          startB = fromB[b];
        }
        final int skipB = nextScore[b - 1] + pair.computeScore(a, b - 1, a, b);
        if (skipB > value) {
          value = skipB;
          startA = nextA[b - 1];
          startB = nextB[b - 1];
        }
        nextScore[b] = value;
        nextA[b] = startA;
        nextB[b] = startB;
        // A strictly greater score is required, so among equal top scores the first cell reached
        // wins.
        if (value > 0 && (best == null || value > best.value())) {
          best = pair.newNode(value, new ScoringPosition(startA, startB), new ScoringPosition(a, b), true);
        }
      }
      score = nextScore;
      fromA = nextA;
      fromB = nextB;
    }
    if (best == null) {
      return null;
    }
    // The start and end cells become one range per sequence; for example, from (2,3) to (5,6)
    // gives Range(2,5) for A and Range(3,6) for B.
    return new MatchRegion(new Range(best.from().a(), best.to().a()), new Range(best.from().b(), best.to().b()),
                           best.value());
  }
}

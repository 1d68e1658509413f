/*
 * Computes a Myers shortest edit script between sequences A and B and returns the maximal runs of
 * deleted A indices as inclusive from/to ranges. The heuristic option first trims the shared
 * prefix and suffix. The forward pass stores a copy of the diagonal array for each edit distance
 * d. The backward pass walks those copies from the end point to mark A symbols taken by rightward
 * steps, and a final scan merges adjacent marks into ranges.
 */
package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

// Myers' O(ND) difference of two symbol sequences; returns the ranges of A not matched in B.
final class PathSearch {
  private PathSearch() {
  }

  @NotNull
  static List<AlignedRange> findPaths(@NotNull SymbolSequences sequences, @NotNull AlignmentGraph graph,
                                      @NotNull AlignmentOptions options, @NotNull MatchLengthLimit limit)
    throws DiffCancelledException {
    int startA = 0;
    int startB = 0;
    int endA = sequences.lengthA();
    int endB = sequences.lengthB();
    if (options.heuristic()) {
      while (startA < endA && startB < endB && sequences.symbolsEqual(startA, startB)) {
        startA++;
        startB++;
      }
      while (endA > startA && endB > startB && sequences.symbolsEqual(endA - 1, endB - 1)) {
        endA--;
        endB--;
      }
    }
    // common is the trimmed prefix plus the trimmed suffix. For example, with lengthA 10, startA 2
    // and endA 7, common is 2 + 10 - 7 = 5 and n is 5.
    final int common = startA + sequences.lengthA() - endA;
    final int n = endA - startA;
    final int m = endB - startB;
    // offset shifts diagonals k from -(n+m) to n+m onto non-negative indexes of v.
    final int offset = n + m + 1;
    final List<int[]> trace = new ArrayList<>();
    int[] v = new int[2 * offset + 1];
    int found = -1;
    for (int d = 0; d <= n + m && found < 0; d++) {
      // common + (n+m-d)/2 is the matched length left by a script of d edits; it shrinks as d
      // grows, and the limit checks it on each round.
      limit.check(common + (n + m - d) / 2);
      for (int k = -d; k <= d; k += 2) {
        // Takes the move from whichever neighbouring diagonal reaches further: down from k+1 keeps
        // x, right from k-1 adds one. graph.snake then follows equal symbols along the diagonal.
        int x = k == -d || k != d && v[offset + k - 1] < v[offset + k + 1] ? v[offset + k + 1] : v[offset + k - 1] + 1;
        x = graph.snake(startA + x, startB + x - k, endA, endB) - startA;
        v[offset + k] = x;
        if (x >= n && x - k >= m) {
          found = d;
          break;
        }
      }
      // Only diagonals -d to d are stored, with diagonal k at index k+d; the backward pass relies
      // on this layout.
      trace.add(Arrays.copyOfRange(v, offset - d, offset + d + 1));
    }

    final boolean[] removed = new boolean[sequences.lengthA()];
    int x = n;
    int y = m;
    for (int d = found; d > 0; d--) {
      final int[] previous = trace.get(d - 1);
      final int k = x - y;
      // Repeats the forward choice using trace d-1, where diagonal k is at index k+d-1.
      final boolean down = k == -d || k != d && previous[k - 1 + d - 1] < previous[k + 1 + d - 1];
      final int prevK = down ? k + 1 : k - 1;
      final int prevX = previous[prevK + d - 1];
      if (!down) {
        // A rightward step consumed the A symbol at prevX, so that symbol is marked as removed.
        removed[startA + prevX] = true;
      }
      x = prevX;
      y = prevX - prevK;
    }

    final List<AlignedRange> ranges = new ArrayList<>();
    for (int i = 0; i < removed.length; i++) {
      if (removed[i]) {
        final int from = i;
        // Extends the current run; for example, marks at 3, 4, 5 and 8 give the ranges (3,5) and
        // (8,8).
        while (i + 1 < removed.length && removed[i + 1]) {
          i++;
        }
        ranges.add(new AlignedRange(from, i));
      }
    }
    return ranges;
  }
}

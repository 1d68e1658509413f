/*
 * Diffs two LineSequences by turning each line hash into a small integer id shared by both sides,
 * then asking Differ for changed regions and wrapping each one as a LineBlock.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

final class MyersDiff {
  private MyersDiff() {
  }

  @NotNull
  static List<LineBlock> diff(@NotNull LineSequence older, @NotNull LineSequence newer) {
    // One map for both sides, so equal hashes on either side get the same id.
    final Map<Hash64, Integer> ids = new HashMap<>();
    final List<LineBlock> blocks = new ArrayList<>();
    try {
      // NONE is passed as the cancel checker, so no cancellation is requested here.
      for (int[] r : Differ.regions(ids(older, ids), ids(newer, ids), CancelChecker.NONE)) {
        blocks.add(new LineBlock("different", r[0], r[1] - 1, r[2], r[3] - 1));
      }
    }
    catch (CancelCheckException ex) {
      // The checked exception is wrapped so callers need not declare it.
      throw new UncheckedException(ex);
    }
    return blocks;
  }

  private static int[] ids(LineSequence sequence, Map<Hash64, Integer> ids) {
    final int[] result = new int[sequence.hashes.size()];
    for (int i = 0; i < result.length; i++) {
      // The map size before insertion is the next free id, so ids run 0, 1, 2 in first-seen order;
      // e.g. hashes A, B, A give 0, 1, 0.
      result[i] = ids.computeIfAbsent(sequence.hashes.get(i), k -> ids.size());
    }
    return result;
  }
}

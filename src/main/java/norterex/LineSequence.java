/*
 * Collects line hashes in insertion order; MyersDiff reads this list to compare two sequences.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class LineSequence {
  final List<Hash64> hashes = new ArrayList<>();

  void add(@NotNull Hash64 hash) {
    hashes.add(hash);
  }
}

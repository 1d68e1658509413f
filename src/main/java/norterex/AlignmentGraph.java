package norterex;

import org.jetbrains.annotations.NotNull;

// The edit graph of two symbol sequences: diagonal steps where the symbols are equal.
final class AlignmentGraph {
  @NotNull
  private final SymbolSequences sequences;

  AlignmentGraph(@NotNull SymbolSequences sequences) {
    this.sequences = sequences;
  }

  // The end x of the diagonal run of equal symbols from (x, y), within [.., endA) x [.., endB).
  int snake(int x, int y, int endA, int endB) {
    while (x < endA && y < endB && sequences.symbolsEqual(x, y)) {
      x++;
      y++;
    }
    return x;
  }
}

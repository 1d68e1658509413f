package norterex;

import org.jetbrains.annotations.NotNull;

// Tokens [start, end) of one side's SideTokens.
class DiffBlock {
  @NotNull
  final SideTokens alignment;
  final int start;
  final int end;
  @NotNull
  final Range range;

  DiffBlock(@NotNull SideTokens alignment, int start, int end) {
    this.alignment = alignment;
    this.start = start;
    this.end = end;
    this.range = new Range(start, end);
  }

  final int size() {
    return end - start;
  }

  final int getStart() {
    return start;
  }

  final int getEnd() {
    return end;
  }

  final int tokenAt(int index) {
    return alignment.getTokenIndices()[index];
  }

  final int weightAt(int index) {
    return alignment.getSpanLengths()[index];
  }

  final boolean isReady() {
    return alignment.isReady();
  }

  @NotNull
  final TokenDictionary getSequence() {
    return alignment.getDictionary();
  }

  @NotNull
  final int[] getTokenIndices() {
    return alignment.getTokenIndices();
  }

  @NotNull
  final int[] getSpanLengths() {
    return alignment.getSpanLengths();
  }

  final int totalLength() {
    int total = 0;
    for (int i = start; i < end; i++) {
      total += weightAt(i);
    }
    return total;
  }
}

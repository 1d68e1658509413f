/*
 * Views the tokens [start, end) of one side, reading token indices and span lengths from the
 * shared arrays of SideTokens. tokenAt and weightAt take absolute positions in those arrays, not
 * offsets from start; the dictionary, readiness and array getters just forward to the tokens.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

// Tokens [start, end) of one side's SideTokens.
class DiffBlock {
  @NotNull
  final SideTokens tokens;
  final int start;
  final int end;
  @NotNull
  final Range range;

  DiffBlock(@NotNull SideTokens tokens, int start, int end) {
    this.tokens = tokens;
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
    return tokens.getTokenIndices()[index];
  }

  final int weightAt(int index) {
    return tokens.getSpanLengths()[index];
  }

  final boolean isReady() {
    return tokens.isReady();
  }

  @NotNull
  final TokenDictionary getDictionary() {
    return tokens.getDictionary();
  }

  @NotNull
  final int[] getTokenIndices() {
    return tokens.getTokenIndices();
  }

  @NotNull
  final int[] getSpanLengths() {
    return tokens.getSpanLengths();
  }

  /**
   * Sums span lengths from start to end - 1. With lengths {2, 3, 4}, start 1 and end 3, the result
   * is 3 + 4 = 7; an empty block gives 0.
   */
  final int totalLength() {
    int total = 0;
    for (int i = start; i < end; i++) {
      total += weightAt(i);
    }
    return total;
  }
}

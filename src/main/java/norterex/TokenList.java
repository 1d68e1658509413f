/*
 * Holds a source string with parallel arrays of token start offsets and inclusive end offsets, and
 * feeds each token's text and bounds to a visitor in order.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

// Tokens of a text: token i is source[starts[i]..ends[i]], ends inclusive.
final class TokenList {
  private final String source;
  private final int[] starts;
  private final int[] ends;

  TokenList(@NotNull String source, @NotNull int[] starts, @NotNull int[] ends) {
    this.source = source;
    this.starts = starts;
    this.ends = ends;
  }

  int size() {
    return starts.length;
  }

  @NotNull
  String getSource() {
    return source;
  }

  int getOffset(int tokenIndex) {
    return starts[tokenIndex];
  }

  void visit(@NotNull TokenVisitor visitor) {
    for (int i = 0; i < starts.length; i++) {
      // The end offset is inclusive, hence the +1 for substring, and the visit stops as soon as
      // the visitor returns false.
      if (!visitor.token(source.substring(starts[i], ends[i] + 1), i, starts[i], ends[i])) {
        return;
      }
    }
  }
}

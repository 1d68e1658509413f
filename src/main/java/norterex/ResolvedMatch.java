/*
 * Immutable triple of a left and a right TokenBlock and their AlignResult, readable directly
 * through the fields or through record-style accessors.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class ResolvedMatch {
  @NotNull
  final TokenBlock left;
  @NotNull
  final TokenBlock right;
  @NotNull
  final AlignResult alignment;

  ResolvedMatch(@NotNull TokenBlock left, @NotNull TokenBlock right, @NotNull AlignResult alignment) {
    this.left = left;
    this.right = right;
    this.alignment = alignment;
  }

  @NotNull
  TokenBlock left() {
    return left;
  }

  @NotNull
  TokenBlock right() {
    return right;
  }

  @NotNull
  AlignResult alignment() {
    return alignment;
  }
}

/*
 * Pairs two TokenBlocks with a similarity score; left and right cast the stored blocks back to
 * TokenBlock, the type the constructor takes.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

// A moved part of two blocks.
final class MoveRecord extends BlockMatch {
  MoveRecord(@NotNull TokenBlock left, @NotNull TokenBlock right, double similarity) {
    super(left, right, similarity);
  }

  @NotNull
  TokenBlock left() {
    return (TokenBlock)getFirstBlock();
  }

  @NotNull
  TokenBlock right() {
    return (TokenBlock)getSecondBlock();
  }
}

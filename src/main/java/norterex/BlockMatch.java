/*
 * Pairs two diff blocks with a similarity score, all fixed at construction. The getters are final,
 * so a subclass cannot change what they report.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class BlockMatch {
  @NotNull
  private final DiffBlock first;
  @NotNull
  private final DiffBlock second;
  /**
   * The score is stored as given; no range is checked here.
   */
  private final double similarity;

  BlockMatch(@NotNull DiffBlock first, @NotNull DiffBlock second, double similarity) {
    this.first = first;
    this.second = second;
    this.similarity = similarity;
  }

  @NotNull
  final DiffBlock getFirstBlock() {
    return first;
  }

  @NotNull
  final DiffBlock getSecondBlock() {
    return second;
  }

  final double getSimilarity() {
    return similarity;
  }
}

/*
 * Carries one step of a block matching process: two raw lists of unmatched blocks and the matches
 * so far. withMoves builds the next step, adding moves to a copy of the matches and replacing both
 * remaining lists, while the current instance keeps its own match list unchanged.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

// The blocks of both sides still to be matched and the matches found so far.
final class MatchInput {
  private final List firstBlocks;
  private final List secondBlocks;
  private final List<BlockMatch> matches;

  MatchInput(@NotNull List firstBlocks, @NotNull List secondBlocks, @NotNull List<BlockMatch> matches) {
    this.firstBlocks = firstBlocks;
    this.secondBlocks = secondBlocks;
    this.matches = matches;
  }

  @NotNull
  List getFirstBlocks() {
    // The stored list itself is returned, so changes through it are seen by this instance.
    return firstBlocks;
  }

  @NotNull
  List getSecondBlocks() {
    return secondBlocks;
  }

  @NotNull
  List<BlockMatch> getMatches() {
    return matches;
  }

  @NotNull
  MatchInput withMoves(@NotNull List<? extends BlockMatch> moves, @NotNull List restFirst, @NotNull List restSecond) {
    // A copy is extended, so the match list of this instance is not modified; the rest lists are
    // stored as given.
    final List<BlockMatch> all = new ArrayList<>(matches);
    all.addAll(moves);
    return new MatchInput(restFirst, restSecond, all);
  }
}

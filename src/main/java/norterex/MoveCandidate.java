/*
 * Immutable record pairing a MoveRecord with two TokenBlocks and a region score.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class MoveCandidate
{
  @NotNull
  final MoveRecord match;

  @NotNull
  final TokenBlock first;

  @NotNull
  final TokenBlock second;

  final int regionScore;


  MoveCandidate( @NotNull MoveRecord match, @NotNull TokenBlock first, @NotNull TokenBlock second, int regionScore )
  {
    this.match = match;
    this.first = first;
    this.second = second;
    this.regionScore = regionScore;
  }


  /**
   * Adds the two blocks' total lengths in long arithmetic, so large blocks cannot overflow int;
   * lengths 70 and 40 give 110.
   */
  final long weight()
  {
    return (long) match.getFirstBlock().totalLength() + match.getSecondBlock().totalLength();
  }
}

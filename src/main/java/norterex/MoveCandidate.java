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

  final int index;


  MoveCandidate( @NotNull MoveRecord match, @NotNull TokenBlock first, @NotNull TokenBlock second, int index )
  {
    this.match = match;
    this.first = first;
    this.second = second;
    this.index = index;
  }


  final long weight()
  {
    return (long) match.getFirstBlock().totalLength() + match.getSecondBlock().totalLength();
  }
}

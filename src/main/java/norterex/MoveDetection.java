package norterex;

import org.jetbrains.annotations.NotNull;

interface MoveDetection
{
  /**
   * Returns the input together with the moves found. Throws if the monitor reports cancellation.
   */
  @NotNull
  MatchInput detectMoves( @NotNull MatchInput input, @NotNull ProgressMonitor monitor )
    throws CancelledException;
}

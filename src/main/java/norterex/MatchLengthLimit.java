package norterex;

import org.jetbrains.annotations.NotNull;

// Ends a search (DiffAbortException) once fewer than minMatched symbols can still match.
final class MatchLengthLimit {
  /**
   * Checks cancellation first, then aborts only when maxMatchable is below minMatched; equal still
   * continues.
   */
  private final int minMatched;
  @NotNull
  private final ProgressMonitor monitor;

  MatchLengthLimit(int minMatched, @NotNull ProgressMonitor monitor) {
    this.minMatched = minMatched;
    this.monitor = monitor;
  }

  void check(long maxMatchable) throws DiffCancelledException {
    monitor.checkCancelled(0);
    if (maxMatchable < minMatched) {
      throw new DiffAbortException();
    }
  }
}

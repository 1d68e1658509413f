/*
 * Lets a search poll a progress monitor for cancellation, turning the monitor's
 * DiffCancelledException into a SearchAbortedException.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class ContextChecker implements SearchContext {
  private final ProgressMonitor monitor;

  ContextChecker(@NotNull ProgressMonitor monitor) {
    this.monitor = monitor;
  }

  @Override
  public void check() throws SearchAbortedException {
    try {
      monitor.checkCancelled(0);
    }
    catch (DiffCancelledException ex) {
      throw new SearchAbortedException();
    }
  }
}

/*
 * Checks for cancellation at each step by throwing; NONE never cancels.
 */
package norterex;

@FunctionalInterface
interface ProgressMonitor {
  ProgressMonitor NONE = step -> {
  };

  void checkCancelled(int step) throws DiffCancelledException;
}

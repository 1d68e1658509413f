/*
 * Tracks an item's commands by id, keeping ids that await a result and ids whose result failed,
 * and derives the item's status from these sets, the closed flag and the error flag.
 */
package norterex;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TaskTracker {
  @NotNull final String key;
  @NotNull private final Set<String> pending = new HashSet<>();
  @NotNull private final Set<String> failed = new HashSet<>();
  @NotNull ItemStatus state = ItemStatus.IN_PROGRESS;
  boolean closed;
  boolean hasError;
  TaskTracker (@NotNull String key) {
    this.key = key;
  }
  final void addPending (@Nullable String commandId) {
    if (commandId != null) {
      pending.add(commandId);
      // Adding an id again clears an earlier failure, so a retried command counts as pending
      // rather than failed.
      failed.remove(commandId);
    }
  }
  final void recordResult (@Nullable String commandId, boolean failed) {
    if (commandId != null) {
      pending.remove(commandId);
      if (failed) {
        this.failed.add(commandId);
      } else {
        this.failed.remove(commandId);
      }
    }
  }
  @NotNull
  final ItemStatus getState () {
    // The item stays IN_PROGRESS until it is closed and nothing is pending; it then becomes FAILED
    // on any error or failed id, otherwise COMPLETED.
    if (closed && pending.isEmpty()) {
      return hasError || !failed.isEmpty() ? ItemStatus.FAILED : ItemStatus.COMPLETED;
    }
    return ItemStatus.IN_PROGRESS;
  }
}

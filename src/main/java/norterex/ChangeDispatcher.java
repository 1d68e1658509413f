/*
 * Serializes changes onto an executor. `dispatch` queues each change, and at most one drain task
 * empties the queue in order. The queue lock guards both the queue and the draining flag.
 */
package norterex;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/** Hands changes to a target on an executor, one at a time and in order. */
final class ChangeDispatcher {

    private final @NotNull Consumer<WorkflowChange> target;
    private final @NotNull Executor executor;
    private final @NotNull Deque<WorkflowChange> queue = new ArrayDeque<>();
    private boolean draining;

    ChangeDispatcher(@NotNull Consumer<WorkflowChange> target, @NotNull Executor executor) {
        this.target = target;
        this.executor = executor;
    }

    void dispatch(@NotNull WorkflowChange change) {
        synchronized (queue) {
            queue.addLast(change);
            // While a drain is scheduled or running, the change only joins the queue; this keeps
            // one drain at a time and the order intact.
            if (draining) {
                return;
            }
            draining = true;
        }
        // The task is submitted outside the lock.
        executor.execute(this::drain);
    }

    private void drain() {
        while (true) {
            final WorkflowChange change;
            synchronized (queue) {
                change = queue.pollFirst();
                if (change == null) {
                    // The flag is cleared under the same lock as the empty poll. A racing dispatch
                    // either lands before the poll or sees false and starts a new drain.
                    draining = false;
                    return;
                }
            }
            try {
                target.accept(change);
            } catch (RuntimeException e) {
                // A failing change still lets the rest go: a new drain is queued before
                // rethrowing. The flag stays true, so no second drain starts.
                executor.execute(this::drain);
                throw e;
            }
        }
    }
}

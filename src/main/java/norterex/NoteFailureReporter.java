/*
 * Receives each run whose note update failed, together with its error; NOOP ignores both.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface NoteFailureReporter {
    NoteFailureReporter NOOP = (record, error) -> {
    };

    void report(@NotNull AgentSessionRecord record, @NotNull Throwable error);
}

package norterex;

import org.jetbrains.annotations.NotNull;

/** Receives the changes of live agent runs. */
@FunctionalInterface
public interface ChangeHandler {
    void handleChange(@NotNull WorkflowChange change);
}

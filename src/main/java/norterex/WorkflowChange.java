package norterex;

import org.jetbrains.annotations.NotNull;

/** One change of a live agent run, with the run's snapshot after it. */
public record WorkflowChange(@NotNull AgentSessionRecord record, @NotNull Phase phase) {

    public enum Phase {
        REGISTERED, PUBLISHED, CONTEXT, FINISHED, REMOVED, SESSION, OUTPUT, LIVE_CONTROL
    }
}

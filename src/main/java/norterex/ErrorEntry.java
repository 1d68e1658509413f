package norterex;

import org.jetbrains.annotations.NotNull;

/** An error the agent process reported. */
record ErrorEntry(@NotNull String message) implements AgentItem {

    @NotNull String getMessage() {
        return message;
    }
}

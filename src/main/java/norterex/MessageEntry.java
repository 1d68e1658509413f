package norterex;

import org.jetbrains.annotations.NotNull;

/** A message of the agent in an interpreted output. */
record MessageEntry(@NotNull String text) implements AgentItem {

    @NotNull String getText() {
        return text;
    }
}

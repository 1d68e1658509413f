package norterex;

import org.jetbrains.annotations.NotNull;

/** A line of plain text in an interpreted agent output. */
record TextEntry(@NotNull String text) implements AgentItem {

    @NotNull String getText() {
        return text;
    }
}

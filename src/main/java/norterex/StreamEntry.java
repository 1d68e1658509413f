package norterex;

import org.jetbrains.annotations.NotNull;

/** A raw output line with the name of its stream ({@code stdout} or {@code stderr}). */
record StreamEntry(@NotNull String streamName, @NotNull String text) implements AgentItem {

    @NotNull String getStreamName() {
        return streamName;
    }

    @NotNull String getText() {
        return text;
    }
}

/*
 * Holds a transcript entry kind with a title, detail text and command string.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record ToolSummary(@NotNull TranscriptEntryKind kind, @NotNull String title, @NotNull String detail, @NotNull String command) {
}

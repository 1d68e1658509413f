/*
 * Session event with a tool call's id, kind, fallback text, input, optional exit code, status and
 * error flag.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

record ToolCallEvent(@NotNull String id, @NotNull EntryKind kind, @NotNull String fallback, @NotNull String input,
                     @Nullable Integer exitCode, @NotNull ItemStatus status, boolean isError) implements SessionEvent {
}

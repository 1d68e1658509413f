/*
 * Session event naming the output stream, such as stdout or stderr, that a transcript section came
 * from.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record StreamEvent(@NotNull String name) implements SessionEvent, StreamOutput {
}

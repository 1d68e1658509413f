/*
 * A session event that carries only an id string.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record MessageEvent(@NotNull String id) implements SessionEvent {
}

/*
 * Agent activity item: its id, kind, title and status.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record ActivityEvent(@NotNull String id, @NotNull ItemKind kind, @NotNull String title, @NotNull ItemStatus status)
		implements SessionEvent {
}

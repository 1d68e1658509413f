/*
 * Immutable value with an id, a short message and its details.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record StatusMessage(@NotNull String id, @NotNull String message, @NotNull String details) {
}

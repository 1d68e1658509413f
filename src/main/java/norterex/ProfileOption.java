/*
 * Immutable option pairing an id and a display label with settings values.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record ProfileOption(@NotNull String id, @NotNull String label, @NotNull CodexSettingsValues values) {
}

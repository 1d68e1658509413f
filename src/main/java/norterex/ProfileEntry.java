/*
 * Pairs a profile label with its settings, using component names that read like getters.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record ProfileEntry(@NotNull String getLabel, @NotNull ProfileSettings getSettings) {
}

/*
 * Public record wrapping the graph settings.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public record SettingsStore(@NotNull GraphSettings graphSettings) {
}

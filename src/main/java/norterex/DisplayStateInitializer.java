/*
 * Declares one step that derives a non-null DisplayState from a SideDiffState and an existing
 * DisplayState.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface DisplayStateInitializer {
    @NotNull
    DisplayState initialize(@NotNull SideDiffState settings, @NotNull DisplayState displayState);
}

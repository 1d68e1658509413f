package norterex;

import org.jetbrains.annotations.NotNull;

public interface Initializer {
    @NotNull
    DisplayState initialize(@NotNull SideDiffState settings, @NotNull DisplayState displayState);
}

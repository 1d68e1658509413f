package norterex;

import org.jetbrains.annotations.NotNull;

record FilterEntry(@NotNull String getLabel, @NotNull FilterSpec getFilterSpec) {
}

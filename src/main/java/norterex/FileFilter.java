package norterex;

import org.jetbrains.annotations.NotNull;

/** File name patterns separated by {@code ;}, with their description. */
record FileFilter(@NotNull String description, @NotNull String patterns) {
}

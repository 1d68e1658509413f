package norterex;

import org.jetbrains.annotations.NotNull;

record GraphColors(@NotNull String noun) {
}

/*
 * Static path helpers; normalize yields the absolute path with dot segments resolved, as a string.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public final class PathUtils {

    private PathUtils() {
    }

    static boolean isPermittedOtherFile(@NotNull Path path) {
        return false;
    }

    static @NotNull String normalize(@NotNull Path path) {
        return path.toAbsolutePath().normalize().toString();
    }
}

/*
 * Callback returning a directory for an environment id under a common directory, and may throw
 * IOException.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface PathPreparer {

    @NotNull
    Path prepare(@NotNull Path commonDir, @NotNull String environmentId) throws IOException;
}

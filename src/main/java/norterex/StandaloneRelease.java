/*
 * Value record of a release's path, version string and directory name.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

record StandaloneRelease(@NotNull Path path, @NotNull String version, @NotNull String directoryName) {
}

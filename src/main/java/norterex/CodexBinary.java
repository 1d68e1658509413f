/*
 * A record that wraps one filesystem path.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

record CodexBinary(@NotNull Path path) {
}

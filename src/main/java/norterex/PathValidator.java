/*
 * Decides whether a candidate path is acceptable and may throw IOException.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
interface PathValidator {
  boolean isValid(@NotNull Path path) throws IOException;
}

/*
 * Callback for a path change; the old path may be null, while the new path is annotated non-null.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@FunctionalInterface
interface PathListener {
	void pathChanged(@Nullable Path oldPath, @NotNull Path newPath, boolean isDirectory, boolean isLink);
}

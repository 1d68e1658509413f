/*
 * Observer with a filter test for paths and a callback for changed paths.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

interface PathObserver {
	boolean accept(@NotNull Path path);

	void onPathChanged(@NotNull Path path);
}

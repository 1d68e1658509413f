/*
 * Callback that opens a run supplied by a RunSource.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface RunOpener {
	void openRun(@NotNull RunSource source);
}

/*
 * Source of run events that a RunCallback subscribes to.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface RunSource {
	void subscribe(@NotNull RunCallback callback);
}

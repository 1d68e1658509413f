/*
 * Receives output lines and the final result; both default to doing nothing.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public interface OutputListener {
	default void onLine(@NotNull OutputLine line) throws IOException {
	}

	default void onResult(@NotNull AgentRunResult result) {
	}
}

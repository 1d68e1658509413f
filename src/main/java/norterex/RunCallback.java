/*
 * Listener for finished runs, with their repository, and for live run messages.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface RunCallback {
	void onResult(@NotNull RepoHandle handle, @NotNull AgentRunResult result);

	void onMessage(@NotNull LiveAgentRun run);
}

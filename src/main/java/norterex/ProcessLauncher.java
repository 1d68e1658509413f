/*
 * Strategy for starting an AgentProcess from a run configuration.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

interface ProcessLauncher {
	@NotNull
	AgentProcess launch(@NotNull AgentRunConfig config) throws IOException;
}

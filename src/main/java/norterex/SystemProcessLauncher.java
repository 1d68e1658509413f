/*
 * Starts an operating-system process from the configured command line and optional working
 * directory. The configured variables are added to the inherited environment and override
 * same-named entries.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

final class SystemProcessLauncher implements ProcessLauncher {
	@NotNull
	@Override
	public AgentProcess launch(@NotNull AgentRunConfig config) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(config.getCommandLine());
		if (config.getWorkingDirectory() != null) {
			builder.directory(config.getWorkingDirectory().toFile());
		}
		builder.environment().putAll(config.getEnvironment());
		return new SystemAgentProcess(builder.start());
	}
}

/*
 * Immutable description of an agent process launch. The command line and environment are copied
 * into unmodifiable collections, so later changes to the caller's list or map do not reach the
 * config. Only the working directory may be null.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A process to start: command line, working directory, stdin text, display name and extra environment. */
public final class AgentRunConfig {
	@NotNull
	private final List<String> commandLine;
	@Nullable
	private final Path workingDirectory;
	@NotNull
	private final String input;
	@NotNull
	private final String name;
	@NotNull
	private final Map<String, String> environment;

	public AgentRunConfig(@NotNull List<String> commandLine, @Nullable Path workingDirectory, @NotNull String input,
	                      @NotNull String name, @NotNull Map<String, String> environment) {
		// Both copies throw NullPointerException on a null element, key or value, so a config
		// never holds one.
		this.commandLine = List.copyOf(commandLine);
		this.workingDirectory = workingDirectory;
		this.input = input;
		this.name = name;
		this.environment = Map.copyOf(environment);
	}

	@NotNull
	public List<String> getCommandLine() {
		return commandLine;
	}

	@Nullable
	public Path getWorkingDirectory() {
		return workingDirectory;
	}

	@NotNull
	public String getInput() {
		return input;
	}

	@NotNull
	public String getName() {
		return name;
	}

	@NotNull
	public Map<String, String> getEnvironment() {
		return environment;
	}
}

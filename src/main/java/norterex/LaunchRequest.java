/*
 * Immutable set of inputs for starting one agent run: the provider config, the repository path and
 * an optional common root, the agent name and prompt, the settings values, the execution scope and
 * run mode, and optional session and environment ids. The constructor only stores the references
 * without checking them. Each getter returns its field unchanged.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a provider needs to build a runnable session for one prompt. */
public final class LaunchRequest {
	@NotNull
	private final AgentProviderConfig config;
	@NotNull
	private final Path repositoryPath;
	@Nullable
	private final Path commonRoot;
	@NotNull
	private final String agentName;
	@NotNull
	private final String prompt;
	@NotNull
	private final CodexSettingsValues settings;
	@NotNull
	private final ExecutionScope scope;
	@NotNull
	private final RunMode runMode;
	@Nullable
	private final String sessionId;
	@Nullable
	private final String environmentId;

	public LaunchRequest(@NotNull AgentProviderConfig config, @NotNull Path repositoryPath, @Nullable Path commonRoot,
	                     @NotNull String agentName, @NotNull String prompt, @NotNull CodexSettingsValues settings,
	                     @NotNull ExecutionScope scope, @NotNull RunMode runMode, @Nullable String sessionId,
	                     @Nullable String environmentId) {
		this.config = config;
		this.repositoryPath = repositoryPath;
		this.commonRoot = commonRoot;
		this.agentName = agentName;
		this.prompt = prompt;
		this.settings = settings;
		this.scope = scope;
		this.runMode = runMode;
		this.sessionId = sessionId;
		this.environmentId = environmentId;
	}

	@NotNull
	public AgentProviderConfig getConfig() {
		return config;
	}

	@NotNull
	public Path getRepositoryPath() {
		return repositoryPath;
	}

	@Nullable
	public Path getCommonRoot() {
		return commonRoot;
	}

	@NotNull
	public String getAgentName() {
		return agentName;
	}

	@NotNull
	public String getPrompt() {
		return prompt;
	}

	@NotNull
	public CodexSettingsValues getSettings() {
		return settings;
	}

	@NotNull
	public ExecutionScope getScope() {
		return scope;
	}

	@NotNull
	public RunMode getRunMode() {
		return runMode;
	}

	@Nullable
	public String getSessionId() {
		return sessionId;
	}

	@Nullable
	public String getEnvironmentId() {
		return environmentId;
	}
}

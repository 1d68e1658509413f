package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A prompt for a new conversation with an agent on a repository. */
record AgentRunRequest(@NotNull RepoHandle repo, @NotNull AgentBackend agent, @NotNull String prompt, @Nullable CodexSettingsValues settings) {
	AgentRunRequest(@NotNull RepoHandle repo, @NotNull AgentBackend agent, @NotNull String prompt) {
		this(repo, agent, prompt, null);
	}
}

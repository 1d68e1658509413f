package norterex;

import org.jetbrains.annotations.NotNull;

/** A prompt for a new conversation with an agent on a repository. */
record AgentRunRequest(@NotNull RepoHandle repo, @NotNull AgentBackend agent, @NotNull String prompt) {
}

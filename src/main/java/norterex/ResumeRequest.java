package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A further prompt for a stored conversation of a repository. */
record ResumeRequest(@NotNull RepoHandle repo, @NotNull String conversationId, @NotNull String prompt, @Nullable CodexSettingsValues settings) {
	ResumeRequest(@NotNull RepoHandle repo, @NotNull String conversationId, @NotNull String prompt) {
		this(repo, conversationId, prompt, null);
	}
}

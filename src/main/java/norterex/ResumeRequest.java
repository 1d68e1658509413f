package norterex;

import org.jetbrains.annotations.NotNull;

/** A further prompt for a stored conversation of a repository. */
record ResumeRequest(@NotNull RepoHandle repo, @NotNull String conversationId, @NotNull String prompt) {
}

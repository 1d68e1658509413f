/*
 * Each stored run carries the file it is stored in, its prompt index, and both the raw and
 * rendered prompt. It also records where, with which command line, backend and settings the agent
 * ran, the branch and target commits involved, whether the worktree is managed, and how the run
 * ended. sessionId, errorMessage and exitCode may be null. The get-prefixed methods return the
 * record components unchanged.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One stored run (prompt turn) of a conversation. */
record RunRecord(@NotNull String file, int promptIndex, @NotNull String prompt, @NotNull String renderedPrompt,
                 @NotNull Path executionRootPath, @NotNull List<String> commandLine, @NotNull AgentBackend backend,
                 @NotNull CodexSettingsValues settings, @Nullable String sessionId, @NotNull RefName executionBranch,
                 boolean managedWorktree, @NotNull List<CommitId> targetCommits, @NotNull RunState state,
                 @Nullable String errorMessage, @Nullable Integer exitCode, long timestampMillis) {

    @NotNull String getFile() {
        return file;
    }

    int getPromptIndex() {
        return promptIndex;
    }

    @NotNull String getPrompt() {
        return prompt;
    }

    @NotNull String getRenderedPrompt() {
        return renderedPrompt;
    }

    @NotNull Path getExecutionRootPath() {
        return executionRootPath;
    }

    @NotNull List<String> getCommandLine() {
        return commandLine;
    }

    @NotNull AgentBackend getBackend() {
        return backend;
    }

    @NotNull CodexSettingsValues getSettings() {
        return settings;
    }

    @Nullable String getSessionId() {
        return sessionId;
    }

    @NotNull RefName getExecutionBranch() {
        return executionBranch;
    }

    boolean isManagedWorktree() {
        return managedWorktree;
    }

    @NotNull List<CommitId> getTargetCommits() {
        return targetCommits;
    }

    @NotNull RunState getState() {
        return state;
    }

    @Nullable String getErrorMessage() {
        return errorMessage;
    }

    @Nullable Integer getExitCode() {
        return exitCode;
    }

    long getTimestampMillis() {
        return timestampMillis;
    }
}

/*
 * Holds the fixed data of one agent run as record components, with accessors named in a getter
 * style. Some values are derived: the prompt preamble, the repository path, the notes ref and the
 * list of commit strings. Several accessors return the same component under two names: `getState`
 * and `getStatus`, `isFinished` and `isSettled`, `getErrorMessage` and `getErrorOutput`, and
 * `getOutput` and `getOutputLines`.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A snapshot of one agent run: what was asked, where it runs, its output and how it ended. */
record AgentSessionRecord(@NotNull String runId, @NotNull String conversationId, @Nullable Path storageDirectory,
                          int promptIndex, @NotNull String prompt, @NotNull String renderedPrompt,
                          @NotNull Path executionRootPath, @NotNull List<String> commandLine,
                          @NotNull AgentBackend backend, @NotNull CodexSettingsValues settings,
                          @Nullable String sessionId, @NotNull RefName executionBranch, boolean managedWorktree,
                          @NotNull List<CommitId> targetCommits, @NotNull RunState runState,
                          @Nullable String errorMessage, @Nullable Integer exitCode,
                          @NotNull List<OutputLine> output, @Nullable CommitId head,
                          @Nullable AgentRunData runData) {

    /**
     * Carries only the execution branch name; `getExecution` builds a new instance on each call.
     */
    record Execution(@NotNull String branch) {
        @NotNull String getBranch() {
            return branch;
        }
    }

    @NotNull String getRunId() {
        return runId;
    }

    @NotNull String getConversationId() {
        return conversationId;
    }

    @Nullable Path getStorageDirectory() {
        return storageDirectory;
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

    /** The text sent ahead of the user's prompt. */
    @NotNull String getPreamble() {
        // Cuts the prompt off the end of the rendered text. For example, rendered "Context:\nFix
        // bug" with prompt "Fix bug" gives "Context:\n". When the rendered text does not end with
        // the prompt, the result is "". An empty prompt returns the whole rendered text.
        return renderedPrompt.endsWith(prompt) ? renderedPrompt.substring(0, renderedPrompt.length() - prompt.length()) : "";
    }

    @NotNull Path getExecutionRootPath() {
        return executionRootPath;
    }

    @NotNull Path getRepositoryPath() {
        // With run data, the root of its repository location; without it, the execution root
        // stands in.
        return runData != null ? runData.getRepositoryLocation().getRoot() : executionRootPath;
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

    @NotNull Execution getExecution() {
        return new Execution(executionBranch.getName());
    }

    boolean isManagedWorktree() {
        return managedWorktree;
    }

    @NotNull List<CommitId> getTargetCommits() {
        return targetCommits;
    }

    @NotNull RunState getState() {
        return runState;
    }

    @NotNull RunState getStatus() {
        return runState;
    }

    @NotNull String getStatusText() {
        // Only these two texts exist; an error message or exit code does not change them.
        return runState.isFinished() ? "Agent finished." : "Agent running.";
    }

    boolean isFinished() {
        return runState.isFinished();
    }

    boolean isSettled() {
        return runState.isFinished();
    }

    @Nullable String getErrorMessage() {
        return errorMessage;
    }

    @Nullable String getErrorOutput() {
        return errorMessage;
    }

    @Nullable Integer getExitCode() {
        return exitCode;
    }

    @NotNull List<OutputLine> getOutput() {
        return output;
    }

    @NotNull List<OutputLine> getOutputLines() {
        return output;
    }

    @Nullable CommitId getHead() {
        return head;
    }

    /**
     * True exactly when run data is present, which also decides `getRepositoryPath`.
     */
    boolean isAgentRun() {
        return runData != null;
    }

    /** The full name of the notes ref that records this conversation's runs. */
    @NotNull String notesRef() {
        // The path comes from the conversation id alone, so all runs of one conversation share
        // this ref.
        return "refs/notes/" + AgentSessionNotes.notesRefOf(conversationId).getPath();
    }

    /** The commits the run's notes annotate. */
    @NotNull List<String> refs() {
        // Each target commit's string form, in the order of `targetCommits`.
        return targetCommits.stream().map(CommitId::asString).toList();
    }
}

/*
 * Holds the stored summary of one agent conversation, from its prompt and back end to its run
 * state and timestamp. Each record component is paired with a get- or is-style accessor that
 * returns the component unchanged, so code written against getter names and code using the
 * generated record accessors read the same values.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The overview of a stored conversation. */
record ConversationRecord(@NotNull String conversationId, @NotNull String prompt, @NotNull AgentBackend backend,
                          @NotNull CodexSettingsValues settings, @Nullable String sessionId,
                          @NotNull RefName executionBranch, boolean managedWorktree,
                          @NotNull List<CommitId> targetCommits, @NotNull RunState state, long timestampMillis) {

    @NotNull String getConversationId() {
        return conversationId;
    }

    @NotNull String getPrompt() {
        return prompt;
    }

    @NotNull AgentBackend getBackend() {
        return backend;
    }

    @NotNull CodexSettingsValues getSettings() {
        return settings;
    }

    /**
     * May be null, as the component's annotation allows.
     */
    @Nullable String getSessionId() {
        return sessionId;
    }

    @NotNull RefName getExecutionBranch() {
        return executionBranch;
    }

    boolean isManagedWorktree() {
        return managedWorktree;
    }

    /**
     * Returns the stored list reference; the record itself makes no copy of it.
     */
    @NotNull List<CommitId> getTargetCommits() {
        return targetCommits;
    }

    @NotNull RunState getState() {
        return state;
    }

    long getTimestampMillis() {
        return timestampMillis;
    }
}

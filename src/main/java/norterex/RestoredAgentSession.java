package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A conversation as its git notes record it. */
record RestoredAgentSession(@Nullable String sessionId, @NotNull String conversationId, @NotNull AgentBackend backend,
                            @NotNull String executionBranch, boolean managedWorktree,
                            @NotNull List<CommitId> targetCommits) {
}

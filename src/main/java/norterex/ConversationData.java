/*
 * Groups a conversation id, its runs, and whether any runs were skipped.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

record ConversationData(@NotNull String conversationId, @NotNull List<AgentRun> runs, boolean hasSkippedRuns) {
}

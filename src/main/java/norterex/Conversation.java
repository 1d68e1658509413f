/*
 * Bundles a conversation's data with its agent extension and an optional branch.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

record Conversation(@NotNull ConversationData data, @NotNull AgentExtension agentExtension, @Nullable String branch) {
}

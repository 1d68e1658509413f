package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A conversation to delete: its id, display name, repository, whether it ran in a managed worktree,
 * its execution branch (full ref) and its back-end id.
 */
record DeleteRequest(@NotNull String conversationId, @NotNull String name, @Nullable Path repository,
                     boolean worktree, @NotNull String branch, @NotNull String provider) {

    @NotNull String getConversationId() {
        return conversationId;
    }
}

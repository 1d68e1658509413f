/*
 * Identifies a pending deletion by its common root path and conversation id, with getter-style
 * accessors.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

record PendingDeletionKey(@NotNull Path commonRoot, @NotNull String conversationId) {

    @NotNull Path getCommonRoot() {
        return commonRoot;
    }

    @NotNull String getConversationId() {
        return conversationId;
    }
}

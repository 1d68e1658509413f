package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Where a conversation runs and is stored: its id, its storage directory and its repository side. */
record AgentLocation(@NotNull String conversationId, @NotNull AgentBackend backend, @Nullable Path storageDirectory,
                     @Nullable AgentRunData runData) {

    /**
     * Id, backend and storage path are taken from the given run data, and the run data itself is
     * kept alongside them.
     */
    static @NotNull AgentLocation of(@NotNull AgentRunData runData) {
        return new AgentLocation(runData.getConversationId(), runData.getBackend(), runData.getStorePath(), runData);
    }

    @NotNull String getConversationId() {
        return conversationId;
    }

    @Nullable Path getStorageDirectory() {
        return storageDirectory;
    }
}

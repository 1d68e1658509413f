/*
 * Holds what is needed to finish deleting a conversation after its storage is removed, and
 * converts it to and from JSON text. create gathers the values from a delete request, plus the
 * session id found in the storage overview file if there is one. toContent writes the values, and
 * parse reads them back, rejecting a marker that names another conversation. Both directions use
 * the same six JSON keys, so renaming a key on only one side breaks reading of existing markers.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/** What the deletion of a conversation needs after its storage is gone: the content of {@code _DELETE_PENDING}. */
final class PendingDeletionMarker {

    private final @NotNull String conversationId;
    /**
     * Written and read under the JSON key agent_type.
     */
    private final @NotNull String agentBackend;
    private final @NotNull String agentExecutionBranch;
    private final boolean managedWorktree;
    private final @Nullable String sessionId;
    /**
     * Epoch milliseconds taken when create built the marker; parse keeps the stored value.
     */
    private final long scheduledMillis;

    private PendingDeletionMarker(@NotNull String conversationId, @NotNull String agentBackend,
                                  @NotNull String agentExecutionBranch, boolean managedWorktree,
                                  @Nullable String sessionId, long scheduledMillis) {
        this.conversationId = conversationId;
        this.agentBackend = agentBackend;
        this.agentExecutionBranch = agentExecutionBranch;
        this.managedWorktree = managedWorktree;
        this.sessionId = sessionId;
        this.scheduledMillis = scheduledMillis;
    }

    static @NotNull PendingDeletionMarker create(@NotNull DeleteRequest request, @NotNull Path storagePath) throws IOException {
        String sessionId = null;
        // The session id is optional. It is read only when the overview file is a regular file,
        // without following links, so a missing file or a symbolic link leaves it null.
        final Path overview = storagePath.resolve(AgentSessionStore.OVERVIEW_FILE.getPath());
        if (Files.isRegularFile(overview, LinkOption.NOFOLLOW_LINKS)) {
            sessionId = JsonFields.getOptional(AgentSessionStore.parseJsonObject(
                    Files.readString(overview, StandardCharsets.UTF_8)), "session_id", String.class);
        }
        // Everything except the session id and the timestamp comes straight from the request.
        return new PendingDeletionMarker(request.getConversationId(), request.provider(), request.branch(),
                request.worktree(), sessionId, System.currentTimeMillis());
    }

    static @NotNull PendingDeletionMarker parse(@NotNull String content, @NotNull String conversationId,
                                                @NotNull Path storagePath) throws IOException {
        final JSONObject json = AgentSessionStore.parseJsonObject(content);
        final String storedId = JsonFields.getRequired(json, "conversation_id", String.class);
        // Rejects a marker whose stored id differs from the conversation being processed, naming
        // both the storage path and the stored id in the error.
        if (!storedId.equals(conversationId)) {
            throw new IOException("Pending deletion marker of " + storagePath + " names conversation " + storedId);
        }
        // Key names must match those written by toContent; session_id is read as optional because
        // toContent may write it as null.
        return new PendingDeletionMarker(storedId,
                JsonFields.getRequired(json, "agent_type", String.class),
                JsonFields.getRequired(json, "agent_execution_branch", String.class),
                JsonFields.getRequired(json, "managed_worktree", Boolean.class),
                JsonFields.getOptional(json, "session_id", String.class),
                JsonFields.getRequired(json, "scheduled_millis", Long.class));
    }

    @SuppressWarnings("unchecked")
    @NotNull String toContent() {
        final JSONObject json = new JSONObject();
        json.put("conversation_id", conversationId);
        json.put("agent_type", agentBackend);
        json.put("agent_execution_branch", agentExecutionBranch);
        json.put("managed_worktree", managedWorktree);
        // A null session id is still put, so the key appears in the text with a JSON null value.
        json.put("session_id", sessionId);
        json.put("scheduled_millis", scheduledMillis);
        return json.toJSONString();
    }

    @NotNull String getConversationId() {
        return conversationId;
    }

    @NotNull String getAgentBackend() {
        return agentBackend;
    }

    @NotNull String getAgentExecutionBranch() {
        return agentExecutionBranch;
    }

    boolean isManagedWorktree() {
        return managedWorktree;
    }

    @Nullable String getSessionId() {
        return sessionId;
    }

    long getScheduledMillis() {
        return scheduledMillis;
    }
}

/*
 * Loads a conversation's stored session and turns it into the head a new run continues from. It
 * returns null when no session is stored, and otherwise the last run's prompt index together with
 * run settings built from the id and the conversation's prompt.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The stored state a new run of a conversation continues from. */
final class AgentConversationStore {

    private AgentConversationStore() {
    }

    static @Nullable ConversationHead loadConversation(@NotNull Path dir, @NotNull String conversationId,
                                                      @NotNull BackendRegistry backends,
                                                      @NotNull OutputInterpreterFactory interpreters) throws IOException {
        final SessionState state = AgentSessionStore.loadSession(AgentPaths.openStorageFromPath(dir), backends);
        if (state == null) {
            return null;
        }
        return new ConversationHead(state.getRuns().getLast().getPromptIndex(),
                new RunSettings(conversationId, state.getConversation().getPrompt()));
    }
}

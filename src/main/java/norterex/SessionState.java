package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A stored conversation with its runs, oldest first. */
record SessionState(@NotNull ConversationRecord conversation, @NotNull List<RunRecord> runs) {

    @NotNull ConversationRecord getConversation() {
        return conversation;
    }

    @NotNull List<RunRecord> getRuns() {
        return runs;
    }
}

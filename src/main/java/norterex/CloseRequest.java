package norterex;

import org.jetbrains.annotations.NotNull;

/** Ends the live run of a conversation. */
record CloseRequest(@NotNull String conversationId) {
}

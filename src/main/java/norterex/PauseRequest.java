package norterex;

import org.jetbrains.annotations.NotNull;

/** Stops the running turn of a conversation; the conversation can be resumed. */
record PauseRequest(@NotNull String conversationId) {
}

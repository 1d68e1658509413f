package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a conversation keeps across its runs: its id and its first prompt, null until recorded. */
record RunSettings(@NotNull String conversationId, @Nullable String conversationPrompt) {
}

package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What one Codex turn is started with; no thread id starts a new thread. */
record CodexLaunchSpec(@NotNull String workingDirectory, @NotNull String prompt, @Nullable String model,
                       @Nullable String reasoningEffort, @Nullable String threadId) {
}

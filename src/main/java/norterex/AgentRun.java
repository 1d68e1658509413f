/*
 * Record of one run within a conversation: its state, output sections, elapsed time, final
 * message, notes, exit code, session, usage, working tree, command, backend and models.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

record AgentRun(int index, @NotNull RunState state, @NotNull List<Section> sections, boolean hasOmittedOutput,
                long elapsedMillis, @Nullable String finalMessage, @NotNull List<String> notes, @Nullable Integer exitCode,
                @Nullable String sessionId, @Nullable AgentUsage usage, @NotNull String workingTree,
                @NotNull List<String> command, @Nullable String localSessionArea, @NotNull AgentBackend backend,
                @NotNull RunModels models) {
}

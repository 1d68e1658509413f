/*
 * A record of what a run report needs: the output interpreter, preamble and prompt, where and with
 * which command line the agent ran, its output lines, and how the run ended. sessionId, exitCode
 * and errorOutput may be null.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What the run report shows of a run. */
record ReportSnapshot(@NotNull AgentOutputInterpreter interpreter, @NotNull String preamble, @NotNull String prompt,
                      @NotNull Path repositoryPath, @NotNull List<String> commandLine, @NotNull List<OutputLine> outputLines,
                      @Nullable String sessionId, @NotNull RunState state, @Nullable Integer exitCode,
                      @NotNull String conversationId, @Nullable String errorOutput) {

    /**
     * The get-prefixed methods return the same values as the record accessors.
     */
    @NotNull AgentOutputInterpreter getInterpreter() {
        return interpreter;
    }

    @NotNull String getPreamble() {
        return preamble;
    }

    @NotNull String getPrompt() {
        return prompt;
    }

    @NotNull Path getRepositoryPath() {
        return repositoryPath;
    }

    @NotNull List<String> getCommandLine() {
        return commandLine;
    }

    @NotNull List<OutputLine> getOutputLines() {
        return outputLines;
    }

    @Nullable String getSessionId() {
        return sessionId;
    }

    @NotNull RunState getState() {
        return state;
    }

    @Nullable Integer getExitCode() {
        return exitCode;
    }

    @NotNull String getConversationId() {
        return conversationId;
    }

    @Nullable String getErrorOutput() {
        return errorOutput;
    }
}

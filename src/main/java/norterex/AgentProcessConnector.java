/*
 * Contract for connecting to Agent processes from an AgentRunConfig, with a single-call connect
 * and an optional duplex variant.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** Opens connections to Agent processes. */
public interface AgentProcessConnector {

    @NotNull
    AgentRunResult connect(
            @NotNull AgentRunConfig config,
            @NotNull OutputListener listener,
            @NotNull CancelToken cancelToken) throws IOException;

    /**
     * Implementations without duplex support inherit this default, which always throws
     * IOException, so callers must handle that case.
     */
    default @NotNull RunHandle connectDuplex(
            final @NotNull AgentRunConfig config,
            final @NotNull OutputListener listener)
            throws IOException {
        throw new IOException("Duplex Agent process connections are not supported.");
    }
}

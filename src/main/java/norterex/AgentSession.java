/*
 * Runs an agent once, streaming output to a listener under cancellation and steering, and exposes
 * its command line and name.
 */
package norterex;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface AgentSession {

    @NotNull
    AgentRunResult run(@NotNull OutputListener listener,
                       @NotNull CancelToken cancelToken,
                       @NotNull SteeringBinder steering) throws IOException;

    @NotNull
    List getCommandLine();

    @NotNull
    String getName();

}

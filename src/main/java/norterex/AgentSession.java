package norterex;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface AgentSession {

    @NotNull
    AgentRunResult run(@NotNull OutputListener progressCallback,
                       @NotNull CancelToken cancelToken,
                       @NotNull SteeringBinder streamingCallback) throws IOException;

    @NotNull
    List getCapabilities();

    @NotNull
    String getName();

}

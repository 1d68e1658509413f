/*
 * Supplies a backend's process environment and builds its sessions. Only loadEnvironment must be
 * implemented. The default createSession prepares a run from the request through AgentRunFactory,
 * passing this factory, and wraps it with the connector.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface AgentSessionFactory {

    @NotNull Map loadEnvironment(@NotNull AgentBackend agent, @NotNull EnvironmentRequest request) throws IOException;

    /**
     * A backend stays disabled unless its factory overrides this.
     */
    default boolean isEnabled(@NotNull AgentBackend agent) {
        return false;
    }

    default @NotNull String pathToString(@NotNull Path value) {
        return value.toString();
    }

    default @NotNull AgentSession createSession(@NotNull AgentBackend agent, @NotNull LaunchRequest request, @NotNull AgentProcessConnector connector) throws IOException, ParseException {
        return new AgentSessionImpl(AgentRunFactory.prepareRunFromRequest(this, request), connector);
    }
}

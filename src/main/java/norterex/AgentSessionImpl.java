/*
 * Presents one agent run configuration as a session. Name and command line come from the
 * configuration, and the run itself is handed to the process connector.
 */
package norterex;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A run of a generic agent: one process, the prompt on stdin; steering is not offered. */
final class AgentSessionImpl implements AgentSession {
	@NotNull
	private final AgentRunConfig config;
	@NotNull
	private final AgentProcessConnector connector;

	AgentSessionImpl(@NotNull AgentRunConfig config, @NotNull AgentProcessConnector connector) {
		this.config = config;
		this.connector = connector;
	}

	@NotNull
	@Override
	public AgentRunResult run(@NotNull OutputListener listener, @NotNull CancelToken cancelToken,
	                          @NotNull SteeringBinder steering) throws IOException {
		// The listener and cancel token go on to the connector unchanged, and its result is
		// returned as is.
		return connector.connect(config, listener, cancelToken);
	}

	@NotNull
	@Override
	public List getCommandLine() {
		return config.getCommandLine();
	}

	@NotNull
	@Override
	public String getName() {
		return config.getName();
	}
}

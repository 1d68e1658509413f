/*
 * Runs a single Codex turn over a duplex process connection. run creates a CodexSession, connects
 * the process with a SteeringForwarder that passes each output line to that session, initializes
 * and launches the turn, then polls until the turn ends, the session fails, the process exits or
 * the user cancels. Steering input is bound only while that polling runs. A completed or cancelled
 * turn stops the process with bounded waits before killing it, and the session is disposed on
 * every path.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CodexTurnRunner implements AgentSession {
	@NotNull
	private final AgentRunConfig config;
	@NotNull
	private final AgentProcessConnector connector;
	@NotNull
	private final CodexLaunchSpec launchSpec;
	/**
	 * May be null; passed unchanged to each CodexSession created by run.
	 */
	@Nullable
	private final Path permissionRoot;

	CodexTurnRunner(@NotNull AgentRunConfig config,
					@NotNull AgentProcessConnector connector,
					@NotNull CodexLaunchSpec launchSpec,
					@Nullable Path permissionRoot) {
		this.config = Preconditions.checkNotNull(config);
		this.connector = Preconditions.checkNotNull(connector);
		this.launchSpec = Preconditions.checkNotNull(launchSpec);
		this.permissionRoot = permissionRoot;
	}

	@Override
	@NotNull
	public List getCommandLine() {
		return this.config.getCommandLine();
	}

	@Override
	@NotNull
	public String getName() {
		return this.config.getName();
	}

	@NotNull
	@Override
	public AgentRunResult run(@NotNull OutputListener outputListener, @NotNull CancelToken cancelToken, @NotNull SteeringBinder steeringBinder) throws IOException {
		CodexSession session = new CodexSession(outputListener, this.permissionRoot);
		// The forwarder delivers output lines to the session, and the handle is attached before
		// initialize and launch are called.
		RunHandle handle = this.connector.connectDuplex(this.config, new SteeringForwarder(this, session));
		session.attach(handle);

		try {
			TurnOutcome outcome;
			// steering is only accepted while the turn is running
			try (SteeringHandle binding = steeringBinder.bindSteering(session::steer)) {
				session.initialize("unknown");
				session.launch(this.launchSpec);
				outcome = awaitTurnResult(session, handle, cancelToken);
			}

			// A non-null result means both the turn and the process have ended, so it is returned
			// without stopping anything.
			if (outcome.getResult() != null) {
				return outcome.getResult();
			}
			if (outcome.isCancelled()) {
				return stopAndFinish(session, handle);
			}

			// The turn finished while the process still runs, so it is stopped and its exit result
			// returned.
			return finishTurn(handle);
		} catch (IOException e) {
			// A failure recorded by the session wins over the thrown exception and gets a graceful
			// stop first; any other IOException kills the process at once.
			IOException sessionFailure = session.getFailure();
			if (sessionFailure != null) {
				throw closeAfterFailure(handle, sessionFailure);
			}

			handle.kill();
			throw e;
		} catch (RuntimeException | Error e) {
			handle.kill();
			throw e;
		} finally {
			session.dispose();
		}
	}

	@SneakyThrows
	@NotNull
	private static TurnOutcome awaitTurnResult(@NotNull CodexSession session, @NotNull RunHandle handle, @NotNull CancelToken cancelToken) {
		while (session.getTurnResult() == null) {
			IOException failure = session.getFailure();
			if (failure != null) {
				throw failure;
			}

			if (cancelToken.isCancelled()) {
				return new TurnOutcome(null, true);
			}

			AgentRunResult processResult = handle.waitFor(100L);
			failure = session.getFailure();
			if (failure != null) {
				throw failure;
			}

			if (processResult != null && session.getTurnResult() == null) {
				throw new IOException("Codex exited before the active turn completed.");
			}

			if (processResult != null) {
				return new TurnOutcome(processResult, false);
			}
		}

		return new TurnOutcome(null, false);
	}

	/**
	 * Tries a graceful finishTurn first; if that fails, its exception and any from the final wait
	 * are added as suppressed to the original failure, which is returned for the caller to throw.
	 */
	@NotNull
	private static IOException closeAfterFailure(@NotNull RunHandle handle, @NotNull IOException failure) {
		try {
			finishTurn(handle);
		} catch (IOException closeFailure) {
			failure.addSuppressed(closeFailure);
			handle.kill();

			try {
				handle.awaitExit();
			} catch (IOException waitFailure) {
				failure.addSuppressed(waitFailure);
			}
		}

		return failure;
	}

	/**
	 * On cancel the session is interrupted and given up to 10 seconds to complete before the
	 * process is stopped.
	 */
	@NotNull
	private static AgentRunResult stopAndFinish(@NotNull CodexSession session, @NotNull RunHandle handle) throws IOException {
		try {
			session.interrupt();
			session.awaitCompletion(10000L);
		} catch (IOException ignored) {
			// the process is stopped below in any case
		}

		return finishTurn(handle);
	}

	/**
	 * Asks the process to stop and waits up to 10 seconds; if it is still running, it is killed
	 * and awaitExit's result is returned.
	 */
	@NotNull
	private static AgentRunResult finishTurn(@NotNull RunHandle handle) throws IOException {
		handle.stop();

		AgentRunResult result = handle.waitFor(10000L);
		if (result != null) {
			return result;
		}

		handle.kill();
		return handle.awaitExit();
	}
}

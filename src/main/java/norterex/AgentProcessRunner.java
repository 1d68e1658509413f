/*
 * Launches an agent process and either runs it to completion or hands it back as a duplex handle.
 * connect sends the UTF-8 input, closes stdin, waits for the result and reports it to the
 * listener. A failure while writing or waiting stops and disposes the session before rethrowing,
 * and any cancellation watcher is told to stop on exit. The static helpers turn interrupted waits
 * into IOException.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgentProcessRunner implements AgentProcessConnector {
	@NotNull
	private final ProcessLauncher launcher;

	public AgentProcessRunner() {
		this(new SystemProcessLauncher());
	}

	AgentProcessRunner(@NotNull ProcessLauncher launcher) {
		this.launcher = Preconditions.checkNotNull(launcher);
	}

	@NotNull
	@Override
	public AgentRunResult connect(
			@NotNull AgentRunConfig config,
			@NotNull OutputListener listener,
			@NotNull CancelToken cancelToken) throws IOException {
		AgentRunSession handle = startSession(config, listener);
		CancellationWatcher cancellationWatcher = null;
		// CancelToken.NONE gets no watcher thread.
		if (cancelToken != CancelToken.NONE) {
			cancellationWatcher = new CancellationWatcher(handle, cancelToken);
			cancellationWatcher.start();
		}
		try {
			try {
				if (!config.getInput().isEmpty()) {
					handle.writeInput(config.getInput().getBytes(StandardCharsets.UTF_8));
				}
				// Stdin is closed even when there is no input, so the process still sees end of
				// input.
				handle.closeInput();
			} catch (IOException | RuntimeException | Error e) {
				handle.stop();
				handle.dispose();
				throw e;
			}
			AgentRunResult result;
			try {
				result = handle.waitForResult();
			} catch (IOException | RuntimeException | Error e) {
				handle.stop();
				handle.dispose();
				throw e;
			}
			listener.onResult(result);
			return result;
		} finally {
			if (cancellationWatcher != null) {
				cancellationWatcher.signalStop();
			}
		}
	}

	@NotNull
	@Override
	public RunHandle connectDuplex(
			@NotNull AgentRunConfig config,
			@NotNull OutputListener listener) throws IOException {
		// Returns the started session without sending input or waiting; the caller drives and
		// stops it.
		return startSession(config, listener);
	}

	@NotNull
	private AgentRunSession startSession(
			@NotNull AgentRunConfig config,
			@NotNull OutputListener listener) throws IOException {
		return new AgentRunSession(launcher.launch(config), listener);
	}

	/**
	 * Null is a no-op; IOException, RuntimeException and Error are rethrown unchanged, and any
	 * other throwable is wrapped in an IOException.
	 */
	static void rethrowAsIoException(@Nullable Throwable e) throws IOException {
		if (e == null) {
			return;
		}
		if (e instanceof IOException ioException) {
			throw ioException;
		}
		if (e instanceof RuntimeException runtimeException) {
			throw runtimeException;
		}
		if (e instanceof Error error) {
			throw error;
		}
		throw new IOException(e);
	}

	static int waitForProcess(@NotNull AgentProcess process) throws IOException {
		try {
			return process.waitFor();
		} catch (InterruptedException e) {
			// Destroys and waits before restoring the interrupt flag; restoring it first would
			// make the inner waitFor throw at once.
			destroyAndWait(process);
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for Agent process", e);
		}
	}

	static boolean waitForProcess(@NotNull AgentProcess process, long timeoutMs) throws IOException {
		Preconditions.checkArgument(timeoutMs >= 0L);
		try {
			return process.waitFor(timeoutMs);
		} catch (InterruptedException e) {
			// Unlike the untimed variant, this destroys the process without waiting for it to
			// exit.
			Thread.currentThread().interrupt();
			process.destroy();
			throw new IOException("Interrupted while waiting for Agent process", e);
		}
	}

	static void destroyAndWait(@NotNull AgentProcess process) {
		process.destroy();
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

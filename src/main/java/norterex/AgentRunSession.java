package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A started agent process whose stdout and stderr lines go to a listener as they come. */
final class AgentRunSession implements RunHandle {
	@NotNull
	private final AgentProcess process;
	@NotNull
	private final LineEmitter emitter;
	@NotNull
	private final Thread stdoutReader;
	@NotNull
	private final Thread stderrReader;
	@Nullable
	private volatile Throwable readFailure;
	/** Set once we end the process: its streams are closed then, which ends reading without a failure. */
	private volatile boolean ended;

	AgentRunSession(@NotNull AgentProcess process, @NotNull OutputListener listener) {
		this.process = process;
		this.emitter = new LineEmitter(listener);
		this.stdoutReader = startReader(process.stdout(), StreamKind.STDOUT);
		this.stderrReader = startReader(process.stderr(), StreamKind.STDERR);
	}

	@Override
	public void writeInput(byte @NotNull [] bytes) throws IOException {
		process.writeStdin(bytes);
	}

	@Override
	public void closeInput() throws IOException {
		process.closeStdin();
	}

	@Override
	public void stop() {
		try {
			process.closeStdin();
		} catch (IOException ignored) {
			// the process is ended below in any case
		}
		ended = true;
		process.destroy();
	}

	@Override
	public void kill() {
		ended = true;
		process.destroy();
	}

	@Nullable
	@Override
	public AgentRunResult waitFor(long timeoutMs) throws IOException {
		return AgentProcessRunner.waitForProcess(process, timeoutMs) ? waitForResult() : null;
	}

	@NotNull
	@Override
	public AgentRunResult awaitExit() throws IOException {
		return waitForResult();
	}

	@NotNull
	AgentRunResult waitForResult() throws IOException {
		int exitCode = AgentProcessRunner.waitForProcess(process);
		try {
			stdoutReader.join();
			stderrReader.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while reading Agent output", e);
		}
		AgentProcessRunner.rethrowAsIoException(readFailure);
		return new AgentRunResult(exitCode);
	}

	void dispose() {
		AgentProcessRunner.destroyAndWait(process);
	}

	@NotNull
	private Thread startReader(@NotNull InputStream stream, @NotNull StreamKind kind) {
		Thread thread = new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					emit(kind, line);
				}
			} catch (IOException e) {
				if (!ended) {
					fail(e);
				}
			} catch (RuntimeException e) {
				fail(e);
			}
		}, "AgentOutputReader-" + kind);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/** Hands a line on; after a failure the remaining output is only drained, so that the process does not block. */
	private void emit(@NotNull StreamKind kind, @NotNull String line) {
		if (readFailure != null) {
			return;
		}
		try {
			emitter.emit(kind, line);
		} catch (IOException | RuntimeException e) {
			fail(e);
		}
	}

	private synchronized void fail(@NotNull Throwable e) {
		if (readFailure == null) {
			readFailure = e;
		}
	}
}

/*
 * Adapts a java.lang.Process to the agent process interface, mapping stdin, stdout, stderr,
 * waiting and destroy straight onto it.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

final class SystemAgentProcess implements AgentProcess {
	@NotNull
	private final Process process;

	SystemAgentProcess(@NotNull Process process) {
		this.process = process;
	}

	@Override
	public void writeStdin(byte @NotNull [] bytes) throws IOException {
		OutputStream stdin = process.getOutputStream();
		stdin.write(bytes);
		// Flushing after each write hands the bytes to the process at once instead of leaving them
		// buffered.
		stdin.flush();
	}

	@Override
	public void closeStdin() throws IOException {
		// Closing the stream signals end of input to the process.
		process.getOutputStream().close();
	}

	@NotNull
	@Override
	public InputStream stdout() {
		return process.getInputStream();
	}

	@NotNull
	@Override
	public InputStream stderr() {
		return process.getErrorStream();
	}

	@Override
	public int waitFor() throws InterruptedException {
		return process.waitFor();
	}

	@Override
	public boolean waitFor(long timeoutMs) throws InterruptedException {
		// Returns true when the process exits within the timeout, and false otherwise.
		return process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
	}

	@Override
	public void destroy() {
		// Asks the process to end; whether that is forcible depends on the platform.
		process.destroy();
	}
}

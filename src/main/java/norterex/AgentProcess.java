package norterex;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Handle on a launched Agent process: callers write and close stdin, and read stdout and stderr as
 * separate streams.
 */
interface AgentProcess {
	void writeStdin(@NotNull byte[] bytes) throws IOException;

	void closeStdin() throws IOException;

	@NotNull
	InputStream stdout();

	@NotNull
	InputStream stderr();

	/**
	 * @throws InterruptedException if the current thread is interrupted while waiting.
	 */
	int waitFor() throws InterruptedException;

	/**
	 * @throws InterruptedException if the current thread is interrupted while waiting.
	 */
	boolean waitFor(long timeoutMs) throws InterruptedException;

	void destroy();
}

package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A started agent process whose stdin stays open. */
public interface RunHandle {
	void writeInput(byte @NotNull [] bytes) throws IOException;

	void closeInput() throws IOException;

	/** Closes stdin and asks the process to end. */
	void stop();

	/** Ends the process at once. */
	void kill();

	/** The result once the process has exited and its output is read, or null after the timeout. */
	@Nullable
	AgentRunResult waitFor(long timeoutMs) throws IOException;

	@NotNull
	AgentRunResult awaitExit() throws IOException;
}

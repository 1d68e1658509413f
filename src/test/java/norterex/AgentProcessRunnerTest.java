/*
 * Exercises the process runner with small shell commands. The prompt is written to standard input,
 * and both output streams reach a listener line by line. The final result is both returned and
 * handed to the listener. Other tests check that an exception thrown by the listener, or an
 * executable that cannot start, fails the run with IOException.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentProcessRunnerTest {
	@Test
	void promptGoesToStdinAndBothStreamsComeBackAsLines() throws IOException {
		List<OutputLine> lines = new ArrayList<>();
		// A one-element array so the anonymous listener can store the result it receives.
		AgentRunResult[] told = {null};
		AgentRunResult result = new AgentProcessRunner().connect(
				new AgentRunConfig(List.of("sh", "-c", "cat; echo \"$GREETING\" >&2; exit 3"), null, "first\nsecond\n", "test", Map.of("GREETING", "hi")),
				listener(lines, told), CancelToken.NONE);

		assertEquals(3, result.getExitCode());
		assertFalse(result.isSuccessful());
		assertEquals(result, told[0]);
		// Sorted before comparing, because the two streams are read independently and their lines
		// may arrive in either order.
		assertEquals(List.of("STDERR hi", "STDOUT first", "STDOUT second"),
				lines.stream().map(line -> line.getStream() + " " + line.getText()).sorted().toList());
		// One sequence counts lines across both streams, so three lines carry 1 to 3 whichever
		// stream each came from.
		assertEquals(List.of(1L, 2L, 3L), lines.stream().map(OutputLine::getSequence).sorted().toList());
	}

	@Test
	void aFailingListenerFailsTheRunWithoutBlockingTheProcess() {
		IOException failure = assertThrows(IOException.class, () -> new AgentProcessRunner().connect(
				new AgentRunConfig(List.of("seq", "1", "200000"), null, "", "test", Map.of()), new OutputListener() {
					@Override
					public void onLine(@NotNull OutputLine line) throws IOException {
						throw new IOException("disk full");
					}
				}, CancelToken.NONE));
		assertEquals("disk full", failure.getMessage());
	}

	@Test
	void missingExecutableFailsWithIOException() {
		assertThrows(IOException.class, () -> new AgentProcessRunner().connect(
				new AgentRunConfig(List.of("/nonexistent/agent"), null, "", "test", Map.of()), new OutputListener() {
				}, CancelToken.NONE));
	}

	@NotNull
	private static OutputListener listener(@NotNull List<OutputLine> lines, AgentRunResult @NotNull [] told) {
		return new OutputListener() {
			@Override
			public void onLine(@NotNull OutputLine line) {
				synchronized (lines) {
					lines.add(line);
				}
			}

			@Override
			public void onResult(@NotNull AgentRunResult result) {
				told[0] = result;
			}
		};
	}
}

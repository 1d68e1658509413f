/*
 * Wraps each line in an OutputLine numbered from 1, with a millisecond timestamp. emit is
 * synchronized, so numbers are unique and the listener sees them in order.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

final class LineEmitter {
	@NotNull
	private final OutputListener listener;

	private long sequence;

	LineEmitter(@NotNull OutputListener listener) {
		this.listener = listener;
	}

	synchronized void emit(
			@NotNull StreamKind stream,
			@NotNull String line) throws IOException {
		listener.onLine(new OutputLine(
				++sequence,
				stream,
				line,
				System.currentTimeMillis()));
	}
}

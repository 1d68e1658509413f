package norterex;

import org.jetbrains.annotations.NotNull;

/** One line an agent process wrote, numbered in the order of arrival. */
public record OutputLine(long sequence, int promptIndex, @NotNull StreamKind stream, @NotNull String text, long millis) {
	public OutputLine(long sequence, @NotNull StreamKind stream, @NotNull String text, long millis) {
		this(sequence, 0, stream, text, millis);
	}

	public long getSequence() {
		return sequence;
	}

	public int getPromptIndex() {
		return promptIndex;
	}

	@NotNull
	public StreamKind getStream() {
		return stream;
	}

	@NotNull
	public String getText() {
		return text;
	}
}

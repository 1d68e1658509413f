/*
 * Accumulates the mutable state of a transcript row, namely text, deduplicated notes, status,
 * expansion and elapsed time, and converts it to a DisplayRow.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class DetailRow {
	private final @NotNull String id;
	private final List<String> notes = new ArrayList<>();
	private final StringBuilder text = new StringBuilder();
	@NotNull TranscriptEntryKind kind;
	@NotNull String title;
	@NotNull TaskStatus status;
	@NotNull String detail = "";
	@NotNull ExpansionState expansion = ExpansionState.COLLAPSED;
	long elapsed;

	DetailRow(@NotNull String id, @NotNull TranscriptEntryKind kind, @NotNull String title, @NotNull TaskStatus status) {
		this.id = id;
		this.kind = kind;
		this.title = title;
		this.status = status;
	}

	void setText(@NotNull String text) {
		this.text.setLength(0);
		this.text.append(text);
	}

	void setOutput(@NotNull String output) {
		setText(output);
	}

	/**
	 * Lines after the first are separated by newlines, so an empty row gets no leading newline.
	 */
	void addLine(@NotNull String line) {
		if (!text.isEmpty()) {
			text.append('\n');
		}
		text.append(line);
	}

	void addNote(@NotNull String note) {
		if (!notes.contains(note)) {
			notes.add(note);
		}
	}

	@NotNull
	DisplayRow toDisplayRow() {
		// Notes come first, then the text if there is any, all joined by newlines.
		final List<String> parts = new ArrayList<>(notes);
		if (!text.isEmpty()) {
			parts.add(text.toString());
		}
		// Turns elapsed time back into a start time: 2500 ms elapsed at 10000 gives 7500, and zero
		// or negative elapsed gives 0.
		final long startedAt = elapsed > 0 ? System.currentTimeMillis() - elapsed : 0;
		return new DisplayRow(id, kind, title, String.join("\n", parts), status, expansion, false,
				ResultDisplayMode.DEFAULT, startedAt, detail);
	}
}

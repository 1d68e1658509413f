/*
 * Wraps an unmodifiable list of line strings with indexed access, sub-ranges and value equality.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

// The lines of a text, each with its line separator.
final class TextLines {
	private final List<String> lines;

	private TextLines(List<String> lines) {
		this.lines = lines;
	}

	static TextLines of(@NotNull List<String> lines) {
		// List.copyOf makes an unmodifiable copy and rejects null elements, so later changes to
		// the caller's list do not show here.
		return new TextLines(List.copyOf(lines));
	}

	int size() {
		return lines.size();
	}

	String get(int index) {
		return lines.get(index);
	}

	boolean isEmpty() {
		return lines.isEmpty();
	}

	TextLines subRange(int from, int to) {
		// The sub-range is a view over the same backing list, with from inclusive and to
		// exclusive, and it needs 0 <= from <= to <= size.
		return new TextLines(lines.subList(from, to));
	}

	List<String> asList() {
		return lines;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TextLines other && lines.equals(other.lines);
	}

	@Override
	public int hashCode() {
		return lines.hashCode();
	}
}

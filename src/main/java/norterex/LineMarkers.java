package norterex;

import java.util.List;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

// The changes inside lines: per side (left, right) one marker list or null per line;
// a marker is a changed character range {from, to}.
final class LineMarkers {
	private final List<List[]> sides;

	LineMarkers(@NotNull List<List[]> sides) {
		this.sides = sides;
	}

	void fill(@NotNull BiConsumer<Integer, List> left, @NotNull BiConsumer<Integer, List> right, int leftCount, int rightCount) {
		// An empty list means no markers; otherwise index 0 is left and 1 right, and both must be
		// present.
		if (sides.isEmpty()) {
			return;
		}
		fill(sides.get(0), left, leftCount);
		fill(sides.get(1), right, rightCount);
	}

	private static void fill(List[] markers, BiConsumer<Integer, List> sink, int count) {
		// Stops at the smaller of count and array length; lines without markers are skipped.
		for (int line = 0; line < Math.min(count, markers.length); line++) {
			if (markers[line] != null) {
				sink.accept(line, markers[line]);
			}
		}
	}
}

package norterex;

import java.util.List;

import org.jetbrains.annotations.Nullable;

// Display lines of a view over a SideDiffState: kind, text and meta item per line, and the merged cell of each
// text line (-1 for meta lines), from which the lines on both sides follow.
abstract class RangeBase implements LineModel {
	/**
	 * Parallel per-line arrays. cells may be shorter than the others, and lines past its end count
	 * as meta lines.
	 */
	final LineKind[] kinds;
	final int[] cells;
	final String[] texts;
	final Object[] metas;
	final SideDiffState diffState;
	final boolean editable;

	RangeBase(LineKind[] kinds, int[] cells, String[] texts, Object[] metas, SideDiffState diffState, boolean editable) {
		this.kinds = kinds;
		this.cells = cells;
		this.texts = texts;
		this.metas = metas;
		this.diffState = diffState;
		this.editable = editable;
	}

	// The left / right line of a display line; -1 for a meta line or a line past the end.
	int leftIndex(int line) {
		return line >= cells.length || cells[line] < 0 ? -1 : diffState.getMergedSequence().getLeftLine(cells[line]);
	}

	int rightIndex(int line) {
		return line >= cells.length || cells[line] < 0 ? -1 : diffState.getMergedSequence().getRightLine(cells[line]);
	}

	public int leftLineOf(int line) {
		return leftIndex(line);
	}

	public int rightLineOf(int line) {
		return rightIndex(line);
	}

	// The side a line's text is taken from.
	Side sideOf(int line) {
		// Prefers the left side whenever the line has a left line. Meta lines, which have neither
		// side, report RIGHT.
		return leftIndex(line) >= 0 ? Side.LEFT : Side.RIGHT;
	}

	private int sideLine(int line) {
		// For a meta line this is -1 on the right side, and that value is passed on as-is to the
		// diff state.
		return sideOf(line).isLeft() ? leftIndex(line) : rightIndex(line);
	}

	@Override
	public int getLineCount() {
		return texts.length;
	}

	@Override
	public String getLine(int line) {
		return texts[line];
	}

	@Override
	public LineKind kindAt(int line) {
		return kinds[line];
	}

	@Override
	@Nullable
	public Object itemAt(int line) {
		return metas[line];
	}

	@Override
	@Nullable
	public ColumnStyle[] columnsAt(int line) {
		// Styles come from whichever side the line's text is taken from.
		return diffState.getColumns(sideLine(line), sideOf(line));
	}

	@Override
	@Nullable
	public List getMarkersAt(int line) {
		return diffState.getMarkers(sideLine(line), sideOf(line));
	}
}

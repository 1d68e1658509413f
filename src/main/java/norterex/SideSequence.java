package norterex;

import org.jetbrains.annotations.NotNull;

// The cells one view shows: for a side its own lines, for the merged view the unchanged lines once and the
// changed lines of both sides. Each cell knows its line on each side (-1: none) and its merged cell.
final class SideSequence {
	/**
	 * Shared empty array for cells without metas, so getMetas never returns null.
	 */
	private static final Object[] NO_METAS = new Object[0];

	private final int[] mergedCells;
	private final int[] leftLines;
	private final int[] rightLines;
	private final String[] texts;
	/**
	 * Rows may be null; getMetas turns them into NO_METAS.
	 */
	private final Object[][] metas;
	/**
	 * Line counts of the whole comparison on each side, not this sequence's size.
	 */
	private final int leftLineCount;
	private final int rightLineCount;

	SideSequence(int[] mergedCells, int[] leftLines, int[] rightLines, String[] texts, Object[][] metas, int leftLineCount,
	             int rightLineCount) {
		this.mergedCells = mergedCells;
		this.leftLines = leftLines;
		this.rightLines = rightLines;
		this.texts = texts;
		this.metas = metas;
		this.leftLineCount = leftLineCount;
		this.rightLineCount = rightLineCount;
	}

	/**
	 * All per-cell arrays are indexed by cell, from 0 up to size() - 1.
	 */
	int size() {
		return texts.length;
	}

	// The merged cell, by which the display state folds.
	int getMergedCell(int cell) {
		return mergedCells[cell];
	}

	int getLeftLineCount() {
		return leftLineCount;
	}

	int getRightLineCount() {
		return rightLineCount;
	}

	int getLeftLine(int cell) {
		return leftLines[cell];
	}

	int getRightLine(int cell) {
		return rightLines[cell];
	}

	@NotNull
	Object[] getMetas(int cell) {
		return metas[cell] != null ? metas[cell] : NO_METAS;
	}

	String getText(int cell) {
		return texts[cell];
	}
}

/*
 * From two texts and their changed blocks, builds three aligned cell sequences. In the merged
 * sequence, unchanged lines appear once and the changed lines of each side follow as separate
 * cells. Each side's sequence maps every line of that side to its merged cell and to the line on
 * the other side. create does this alignment once; withBindings shares everything except the
 * bindings. The getters choose the left or right arrays by side.
 */
package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Both sides of a comparison aligned by its changed blocks, with the styles and in-line changes of each line.
final class SideDiffState {
	private final TextLines left;
	private final TextLines right;
	private final ColumnStyle[][] leftColumns;
	private final ColumnStyle[][] rightColumns;
	@Nullable
	private final List<SequenceBlock> blocks;
	private final List[] leftMarkers;
	private final List[] rightMarkers;
	private final WhitespaceMode whitespaceMode;
	private final Bindings bindings;
	private final SideSequence leftSequence;
	private final SideSequence rightSequence;
	private final SideSequence mergedSequence;

	private SideDiffState(TextLines left, TextLines right, ColumnStyle[][] leftColumns, ColumnStyle[][] rightColumns,
	                      @Nullable List<SequenceBlock> blocks, List[] leftMarkers, List[] rightMarkers,
	                      WhitespaceMode whitespaceMode, Bindings bindings, SideSequence leftSequence,
	                      SideSequence rightSequence, SideSequence mergedSequence) {
		this.left = left;
		this.right = right;
		this.leftColumns = leftColumns;
		this.rightColumns = rightColumns;
		this.blocks = blocks;
		this.leftMarkers = leftMarkers;
		this.rightMarkers = rightMarkers;
		this.whitespaceMode = whitespaceMode;
		this.bindings = bindings;
		this.leftSequence = leftSequence;
		this.rightSequence = rightSequence;
		this.mergedSequence = mergedSequence;
	}

	/**
	 * Blocks must be in order, must not overlap and use inclusive ends; null means there are no
	 * changed blocks.
	 */
	static SideDiffState create(@NotNull TextLines left, @NotNull TextLines right, @NotNull ColumnStyle[][] leftColumns,
	                            @NotNull ColumnStyle[][] rightColumns, @Nullable List<SequenceBlock> blocks,
	                            @NotNull List[] leftMarkers, @NotNull List[] rightMarkers,
	                            @NotNull WhitespaceMode whitespaceMode, @NotNull Bindings bindings) {
		int leftCount = left.size();
		int rightCount = right.size();
		// Each cell is a pair of left line and right line, with -1 where a side has no line.
		List<int[]> cells = new ArrayList<>();
		int l = 0;
		int r = 0;
		Object[][] leftMetas = new Object[leftCount][];
		Object[][] rightMetas = new Object[rightCount][];
		for (SequenceBlock block : blocks != null ? blocks : List.<SequenceBlock>of()) {
			// Unchanged lines before the block pair up one to one, advancing both sides together.
			while (l < block.getLeftFrom()) {
				cells.add(new int[] {l++, r++});
			}
			// The block's left lines come first, then its right lines, each with -1 on the other
			// side. An empty side, where to == from - 1, adds no cells.
			for (; l <= block.getLeftTo(); l++) {
				cells.add(new int[] {l, -1});
			}
			for (; r <= block.getRightTo(); r++) {
				cells.add(new int[] {-1, r});
			}
			DiffLine closing = new DiffLine(block.getLeftTo() - block.getLeftFrom() + 1, block.getRightTo() - block.getRightFrom() + 1);
			// A block with an empty side at the very start has no preceding line on that side, so
			// that side gets no DiffLine.
			if (l > 0) {
				leftMetas[l - 1] = new Object[] {closing};
			}
			if (r > 0) {
				rightMetas[r - 1] = new Object[] {closing};
			}
		}
		// Trailing lines pair up; if one side is longer, its extra lines get -1 on the other side.
		while (l < leftCount || r < rightCount) {
			cells.add(new int[] {l < leftCount ? l++ : -1, r < rightCount ? r++ : -1});
		}
		int size = cells.size();
		int[] mergedLeft = new int[size];
		int[] mergedRight = new int[size];
		int[] identity = new int[size];
		String[] mergedTexts = new String[size];
		int[] leftToMerged = new int[leftCount];
		int[] rightToMerged = new int[rightCount];
		// Example: left a,b,c and right a,x,c with block 1-1:1-1 give cells {0,0}, {1,-1}, {-1,1},
		// {2,2}. Then leftToMerged is 0,1,3 and rightToMerged is 0,2,3.
		for (int cell = 0; cell < size; cell++) {
			int[] lines = cells.get(cell);
			mergedLeft[cell] = lines[0];
			mergedRight[cell] = lines[1];
			identity[cell] = cell;
			// A cell shows the left text when it has a left line, and the right text otherwise.
			mergedTexts[cell] = lines[0] >= 0 ? left.get(lines[0]) : right.get(lines[1]);
			if (lines[0] >= 0) {
				leftToMerged[lines[0]] = cell;
			}
			if (lines[1] >= 0) {
				rightToMerged[lines[1]] = cell;
			}
		}
		// The merged sequence maps each cell to itself and carries no metas; the DiffLine metas go
		// only to the side sequences.
		SideSequence merged = new SideSequence(identity, mergedLeft, mergedRight, mergedTexts, new Object[size][], leftCount, rightCount);
		SideSequence leftSequence = new SideSequence(leftToMerged, range(leftCount), pick(leftToMerged, mergedRight),
		                                             left.asList().toArray(String[]::new), leftMetas, leftCount, rightCount);
		SideSequence rightSequence = new SideSequence(rightToMerged, pick(rightToMerged, mergedLeft), range(rightCount),
		                                              right.asList().toArray(String[]::new), rightMetas, leftCount, rightCount);
		return new SideDiffState(left, right, leftColumns, rightColumns, blocks, leftMarkers, rightMarkers, whitespaceMode,
		                         bindings, leftSequence, rightSequence, merged);
	}

	/**
	 * Shares every array and sequence with the given state; only the bindings differ.
	 */
	static SideDiffState withBindings(@NotNull SideDiffState state, @NotNull Bindings bindings) {
		return new SideDiffState(state.left, state.right, state.leftColumns, state.rightColumns, state.blocks,
		                         state.leftMarkers, state.rightMarkers, state.whitespaceMode, bindings, state.leftSequence,
		                         state.rightSequence, state.mergedSequence);
	}

	private static int[] range(int count) {
		int[] values = new int[count];
		Arrays.setAll(values, i -> i);
		return values;
	}

	/**
	 * Sets picked[i] to values[cells[i]], looking up a value of each line's merged cell.
	 */
	private static int[] pick(int[] cells, int[] values) {
		int[] picked = new int[cells.length];
		Arrays.setAll(picked, i -> values[cells[i]]);
		return picked;
	}

	List<String> getTexts(@NotNull Side side) {
		return (side.isLeft() ? left : right).asList();
	}

	String getText(int line, @NotNull Side side) {
		return (side.isLeft() ? left : right).get(line);
	}

	// The line of a cell of the side's own sequence.
	int getLine(int cell, @NotNull Side side) {
		SideSequence sequence = getSequence(side);
		return side.isLeft() ? sequence.getLeftLine(cell) : sequence.getRightLine(cell);
	}

	SideSequence getSequence(@NotNull Side side) {
		return side.isLeft() ? leftSequence : rightSequence;
	}

	SideSequence getMergedSequence() {
		return mergedSequence;
	}

	@Nullable
	List<SequenceBlock> getLineBlocks() {
		return blocks;
	}

	Bindings getBindings() {
		return bindings;
	}

	WhitespaceMode getWhitespaceMode() {
		return whitespaceMode;
	}

	@Nullable
	ColumnStyle[] getColumns(int line, @NotNull Side side) {
		ColumnStyle[][] columns = side.isLeft() ? leftColumns : rightColumns;
		// Lines out of range, including -1 for a missing line, give null instead of throwing.
		return line >= 0 && line < columns.length ? columns[line] : null;
	}

	@Nullable
	List getMarkers(int line, @NotNull Side side) {
		List[] markers = side.isLeft() ? leftMarkers : rightMarkers;
		// Lines out of range give null, as for columns.
		return line >= 0 && line < markers.length ? markers[line] : null;
	}
}

/*
 * Tracks which cells of the merged sequence are visible and which lines are selected on each side.
 * create builds the visible set, update returns a new state with part of a fold opened, and
 * withSelection returns a new state with one side's selection replaced. None of the methods
 * changes a set in place: update clones the visible set, while withSelection and getSelection copy
 * the selection.
 */
package norterex;

import java.util.BitSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Which merged cells are shown: with folding enabled, the changes and their context lines plus what was expanded.
final class DisplayState {
	private static final ContextLinesPropDesc contextLines = new ContextLinesPropDesc();

	private final SideDiffState state;
	private final BitSet visible;
	private final BitSet[] selection;

	private DisplayState(SideDiffState state, BitSet visible) {
		// A new state starts with empty selections on both sides.
		this(state, visible, new BitSet[] {new BitSet(), new BitSet()});
	}

	private DisplayState(SideDiffState state, BitSet visible, BitSet[] selection) {
		this.state = state;
		this.visible = visible;
		this.selection = selection;
	}

	static DisplayState create(@NotNull SideDiffState state, @Nullable List<SequenceBlock> blocks, boolean enabled,
	                           @NotNull FilterMode filter) {
		SideSequence merged = state.getMergedSequence();
		int size = merged.size();
		BitSet visible = new BitSet(size);
		if (!enabled || blocks == null) {
			visible.set(0, size);
			return new DisplayState(state, visible);
		}
		int context = contextLines.getValue();
		for (int cell = 0; cell < size; cell++) {
			// A cell with no line on one side (a negative index) is a change; it and context cells
			// on each side are shown, clipped to the sequence; e.g. context 3 and a change at cell
			// 10 show cells 7 to 13.
			if (merged.getLeftLine(cell) < 0 || merged.getRightLine(cell) < 0) {
				visible.set(Math.max(0, cell - context), Math.min(size, cell + context + 1));
			}
		}
		return new DisplayState(state, visible);
	}

	// Shows `count` hidden cells (all of the folded range if 0) from the cell `location` of the side's view.
	DisplayState update(int location, int count, @NotNull DiffSide side) {
		SideSequence sequence = side == DiffSide.unified ? state.getMergedSequence()
		                                                 : state.getSequence(side == DiffSide.left ? Side.LEFT : Side.RIGHT);
		// Maps the side's row to its merged cell; the fold ends at the next visible cell, or at
		// the end of the sequence when none follows.
		int from = sequence.getMergedCell(location);
		int till = visible.nextSetBit(from);
		if (till < 0) {
			till = state.getMergedSequence().size();
		}
		BitSet expanded = (BitSet)visible.clone();
		// With count 0 the whole fold opens; otherwise at most count cells open, never past the
		// end of the fold.
		expanded.set(from, count > 0 ? Math.min(till, from + count) : till);
		return new DisplayState(state, expanded, selection);
	}

	boolean isVisible(int line) {
		return visible.get(line);
	}

	// The selected lines of a side.
	BitSet getSelection(@NotNull Side side) {
		// Returns a copy so callers cannot alter this state's selection.
		return (BitSet)selection[side.getIndex()].clone();
	}

	DisplayState withSelection(@NotNull BitSet lines, @NotNull Side side) {
		// Copies the array so the earlier state keeps its own selection.
		BitSet[] selected = selection.clone();
		selected[side.getIndex()] = (BitSet)lines.clone();
		return new DisplayState(state, visible, selected);
	}
}

/*
 * Exposes one side's display lines as text content. Line kinds, lengths, change blocks and token
 * positions are answered from the arrays, block index and anchors given at construction.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// The display lines of one side of a comparison.
final class SideContents extends RangeBase implements TextContent {
	final int[] cellByLine;
	final int[] lineByCell;
	final BlockIndex blocks;
	final Side side;
	final List<ChangeBlock> sequenceBlocks;
	final Anchors anchors;

	SideContents(LineKind[] kinds, int[] lineCells, int[] cellByLine, int[] lineByCell, String[] texts, Object[] metas,
	             BlockIndex blocks, boolean editable, @NotNull Side side, List<ChangeBlock> sequenceBlocks,
	             Anchors anchors, SideDiffState diffState) {
		super(kinds, lineCells, texts, metas, diffState, editable);
		this.cellByLine = cellByLine;
		this.lineByCell = lineByCell;
		this.blocks = blocks;
		this.side = side;
		this.sequenceBlocks = sequenceBlocks;
		this.anchors = anchors;
	}

	@Override
	Side sideOf(int line) {
		return side;
	}

	@Override
	public LineKind lineAt(int line) {
		return kindAt(line);
	}

	@Override
	public int lengthOf(int line) {
		// Subtracts the separator found by TextUtil.getLineSeparator from the text length.
		String text = getLine(line);
		return text.length() - TextUtil.getLineSeparator(text).length();
	}

	@Override
	@Nullable
	public ChangeBlock blockAt(int line, ColumnKey column) {
		ChangeBlock block = blocks.get(line);
		// The index may return a block for the line; it counts only if the line lies in the
		// block's half-open range from startFor to endFor on this side.
		return block != null && block.startFor(side) <= line && line < block.endFor(side) ? block : null;
	}

	@Override
	public int indexOf(Token token) {
		Hit hit = anchors.get(token);
		// Returns -1 when the token has no anchor.
		return hit != null ? hit.index : -1;
	}

	@Override
	public boolean isEmptyContent() {
		// No lines, or one empty line, count as empty content.
		return texts.length == 0 || texts.length == 1 && texts[0].isEmpty();
	}
}

/*
 * Holds the per-line arrays of one displayed side as final fields: kinds, cells, texts, metas, the
 * cell and line mappings, the visible cells and optional anchors.
 */
package norterex;

import java.util.BitSet;

import org.jetbrains.annotations.Nullable;

final class SideLines {
	final int lineCount;
	final LineKind[] lineKinds;
	final int[] lineCells;
	final int[] cellByLine;
	final int[] lineByCell;
	final String[] texts;
	final Object[] metas;
	/**
	 * These two mappings from left and right lines, like anchors, may be null.
	 */
	@Nullable
	final int[] lineByLeftLine;
	@Nullable
	final int[] lineByRightLine;
	final BitSet visibleCells;
	@Nullable
	final Anchors anchors;

	SideLines(int lineCount, LineKind[] lineKinds, int[] lineCells, int[] cellByLine, int[] lineByCell, String[] texts,
	          Object[] metas, @Nullable int[] lineByLeftLine, @Nullable int[] lineByRightLine, BitSet visibleCells,
	          @Nullable Anchors anchors) {
		this.lineCount = lineCount;
		this.lineKinds = lineKinds;
		this.lineCells = lineCells;
		this.cellByLine = cellByLine;
		this.lineByCell = lineByCell;
		this.texts = texts;
		this.metas = metas;
		this.lineByLeftLine = lineByLeftLine;
		this.lineByRightLine = lineByRightLine;
		this.visibleCells = visibleCells;
		this.anchors = anchors;
	}
}

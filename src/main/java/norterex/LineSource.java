package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Adds line content, kinds, meta items and column styles to the markers.
 */
interface LineSource extends LineMarkerSource {
	int getLineCount();

	String getLine(int line);

	LineKind kindAt(int line);

	// The meta item (FoldedLines, DiffLine) of a meta line.
	@Nullable
	Object itemAt(int line);

	@Nullable
	ColumnStyle[] columnsAt(int line);
}

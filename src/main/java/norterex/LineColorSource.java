/*
 * Declares everything a row painter asks of one colour source: backgrounds and line colours per
 * row, side colours that depend on selection, fixed palette colours, colour segments and tooltips.
 * The getters marked @Nullable may answer null.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.Nullable;

// Colours of the rows of a diff or match table.
interface LineColorSource {
	@Nullable
	Color getCellBackground(int row, RowSource source);

	@Nullable
	Color getLineColor(int row, RowSource source, boolean gutterVisible, boolean generateColors, boolean unused);

	Color getDefaultColor();

	/**
	 * The left and right colours take the row's selection state, so each side can answer a
	 * different colour for a selected row.
	 */
	@Nullable
	Color getLeftColor(int row, RowSource source, boolean selected);

	@Nullable
	Color getRightColor(int row, RowSource source, boolean selected);

	Color getForegroundDark();

	Color getForegroundDarkAlt();

	Color getBackgroundColor();

	Color getSeparatorColor();

	Color getBorderColor(boolean darkMode);

	List getColorSegments(int row, RowSource source);

	void noop();

	boolean hasUnderline();

	@Nullable
	String getTooltip(TableStyledText context, int row, boolean selected);
}

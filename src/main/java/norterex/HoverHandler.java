/*
 * Callbacks for hovering the mouse over rows, clearing that hover state and opening rows at given
 * indexes.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

interface HoverHandler {
	int onMouseMove(@NotNull List rows, int hoverRow, int x, int y);

	void resetHover();

	void openRowsAt(@NotNull List rows, int activeIndex, int focusIndex);
}

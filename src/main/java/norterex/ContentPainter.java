/*
 * Paints the rows of an optional model between top and bottom, and takes a listener for row
 * clicks.
 */
package norterex;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.Nullable;

interface ContentPainter<T> {
	void paint(int top, int bottom, Rectangle clientArea, Event event);

	void setClickListener(RowClickListener listener);

	void setModel(@Nullable T model);
}

/*
 * getWidth sizes the margin to the widest line number plus padding on both sides. paint, called
 * per paint event, fills the margin, draws a guide line, and then writes numbers from topLine
 * downward. Each visual line is mapped through the layout handler to a line of this side.
 */
package norterex;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.Nullable;

// Paints the side's line numbers into the left margin of the text.
final class GutterPainter {
	private static final int PADDING = 6;

	private final LayoutHandler layout;
	private final StyledText text;
	private final ColorScheme colors;
	@Nullable
	private TextContent content;
	private int topLine;

	GutterPainter(LayoutHandler layout, StyledText text, ColorScheme colors) {
		this.layout = layout;
		this.text = text;
		this.colors = colors;
	}

	void setContent(@Nullable TextContent content) {
		this.content = content;
	}

	void scrollTo(int line) {
		topLine = line;
	}

	int getWidth() {
		if (content == null) {
			// With no content, only the padding is reserved.
			return PADDING;
		}
		// The GC exists only for measuring and is disposed in finally.
		GC gc = new GC(text);
		try {
			// The width follows the digit count of the line count, taking at least 1. Example:
			// 1234 lines measure "0000" plus 12 pixels of padding.
			int digits = String.valueOf(Math.max(1, content.getLineCount())).length();
			return gc.stringExtent("0".repeat(digits)).x + 2 * PADDING;
		}
		finally {
			gc.dispose();
		}
	}

	void paint(Event event) {
		if (content == null) {
			return;
		}
		GC gc = event.gc;
		int width = text.getLeftMargin();
		gc.setBackground(text.getBackground());
		gc.fillRectangle(0, event.y, width, event.height);
		gc.setForeground(colors.getGuideColor());
		// The guide is drawn two pixels in from the margin's right edge.
		gc.drawLine(width - 2, event.y, width - 2, event.y + event.height);
		int bottom = text.getClientArea().height;
		// Stops at whichever of the widget and the content has fewer lines, and breaks once a line
		// starts below the visible area.
		for (int line = topLine; line < Math.min(text.getLineCount(), content.getLineCount()); line++) {
			int y = text.getLinePixel(line);
			if (y > bottom) {
				break;
			}
			// A negative side line means this visual line has no line on this side, so it gets no
			// number.
			int sideLine = layout.sideLine(line);
			if (sideLine >= 0) {
				String number = String.valueOf(sideLine + 1);
				gc.setForeground(colors.getDefaultColor());
				// Numbers are one-based and right-aligned PADDING pixels left of the margin edge,
				// drawn with a transparent background.
				gc.drawString(number, width - PADDING - gc.stringExtent(number).x, y, true);
			}
		}
	}
}

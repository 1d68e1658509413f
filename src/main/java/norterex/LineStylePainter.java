/*
 * Draws on an SWT StyledText: paint frames the caret's line with a rectangle, and styleLine turns
 * a per-character color array into background StyleRanges. The LayoutHandler tells whether a line
 * is selected, and the ColorScheme supplies the foreground color of each range.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.Nullable;

// Styles the characters of a line from its LineColors and frames the current line.
final class LineStylePainter {
	private final StyledText text;
	private final LayoutHandler layout;
	private final ColorScheme colors;

	LineStylePainter(StyledText text, LayoutHandler layout, ColorScheme colors) {
		this.text = text;
		this.layout = layout;
		this.colors = colors;
	}

	void paint(Event event, @Nullable Color currentLineColor) {
		// Nothing is drawn without a color or in an empty widget.
		if (currentLineColor == null || text.getCharCount() == 0) {
			return;
		}
		int line = text.getLineAtOffset(text.getCaretOffset());
		int y = text.getLinePixel(line);
		// Height is the distance to the next line's top; the last line has no next line, so it and
		// any non-positive gap fall back to the widget's line height.
		int height = text.getLinePixel(line + 1) - y;
		if (line == text.getLineCount() - 1 || height <= 0) {
			height = text.getLineHeight();
		}
		event.gc.setForeground(currentLineColor);
		// The -1 on width and height keeps the right and bottom edges inside the area, since
		// drawRectangle covers one pixel more than its size.
		event.gc.drawRectangle(0, y, text.getClientArea().width - 1, height - 1);
	}

	void styleLine(LineStyleEvent event, @Nullable LineColors lineColors) {
		if (lineColors == null || event.lineText.isEmpty()) {
			return;
		}
		int line = text.getLineAtOffset(event.lineOffset);
		// One entry per character of the line; a null entry means no background for that
		// character.
		Color[] background = lineColors.get(line, event.lineText.length(), layout.isSelected(line));
		List<StyleRange> ranges = new ArrayList<>();
		// Runs of the same Color, compared by identity, become one range; e.g. [A, A, null, B]
		// gives offset 0 length 2 and offset 3 length 1, and the null run is skipped.
		for (int c = 0; c < background.length; ) {
			int start = c;
			Color color = background[c];
			while (c < background.length && background[c] == color) {
				c++;
			}
			if (color != null) {
				// Range offsets are absolute in the widget, so the line's own offset is added to
				// the run start.
				ranges.add(new StyleRange(event.lineOffset + start, c - start, colors.getDefaultColor(), color));
			}
		}
		event.styles = ranges.toArray(StyleRange[]::new);
	}
}

/*
 * Hooks a paint listener into a StyledText and draws a small dark-gray dot on every visible
 * character that getColumns marks IGNORED. Subclasses supply the styles for each line and may
 * return null to skip a line.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.jetbrains.annotations.Nullable;

// Marks the characters a line's columns style as ignored white space with a dot.
abstract class ColumnProvider {
	@Nullable
	protected abstract ColumnStyle[] getColumns(int line);

	void attach(StyledText text) {
		text.addListener(SWT.Paint, event -> {
			GC gc = event.gc;
			gc.setBackground(text.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
			int first = text.getLineIndex(event.y);
			int last = text.getLineIndex(event.y + event.height);
			for (int line = first; line <= last; line++) {
				if (text.getLine(line).isEmpty()) {
					continue;
				}
				ColumnStyle[] columns = getColumns(line);
				if (columns == null) {
					continue;
				}
				int offset = text.getOffsetAtLine(line);
				// The getCharCount bound keeps offsets inside the widget's text when a style row
				// is longer than what is shown.
				for (int c = 0; c < columns.length && offset + c < text.getCharCount(); c++) {
					if (columns[c] == ColumnStyle.IGNORED) {
						Rectangle bounds = text.getTextBounds(offset + c, offset + c);
						// The 2x2 oval sits one pixel up and left of the centre of the character's
						// cell.
						gc.fillOval(bounds.x + bounds.width / 2 - 1, bounds.y + bounds.height / 2 - 1, 2, 2);
					}
				}
			}
		});
	}
}

/*
 * Shortens a text layout from the end until it fits a given pixel width, appending an ellipsis and
 * reapplying the original styles to what remains.
 */
package norterex;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.TextStyle;
import org.jetbrains.annotations.NotNull;

final class TextTruncator {
	static final TextTruncator DEFAULT = new TextTruncator();

	private TextTruncator() {
	}

	void truncate(@NotNull TextLayout layout, int width, @NotNull GC gc) {
		final String text = layout.getText();
		final int[] ranges = layout.getRanges();
		final TextStyle[] styles = layout.getStyles();
		int length = text.length();
		while (length > 0 && layout.getBounds().width > width) {
			length--;
			layout.setText(text.substring(0, length) + Ellipsis.ELLIPSIS);
			for (int i = 0; i < styles.length && ranges[2 * i] < length; i++) {
				// Ranges come in start/end pairs, and each end is clipped to length - 1 so that no
				// style covers the ellipsis.
				layout.setStyle(styles[i], ranges[2 * i], Math.min(ranges[2 * i + 1], length - 1));
			}
		}
	}
}

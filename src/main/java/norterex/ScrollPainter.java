/*
 * Holds the styled text it was created for, and nothing else.
 */
package norterex;

import org.eclipse.swt.custom.StyledText;

final class ScrollPainter {
	final StyledText text;

	ScrollPainter(StyledText text) {
		this.text = text;
	}
}

/*
 * Base for read-only text views built on `TableStyledText`. Subclasses supply line backgrounds,
 * text lengths and which lines count as text. `setContent` loads the lines as one text, and
 * `getLineColors` turns content markers into per-character change colours. A paint listener
 * notices vertical scrolling and reports it to `onLineScroll` and then to the optional scroll
 * action.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.Nullable;

// A read-only text view of display lines, with per-line backgrounds and per-character colours.
abstract class BaseTextView {
	protected final TableStyledText styledText;
	protected final ColorScheme colorScheme;
	@Nullable
	private Runnable scrollAction;
	private int topIndex;

	protected BaseTextView(Composite parent, ColorScheme colors, ViewContext context) {
		this.styledText = new TableStyledText(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
		this.colorScheme = colors;
		styledText.setFont(context.font);
		// Scrolling is noticed on repaint. Only a change of the top visible line triggers the
		// callbacks, first the subclass hook and then the action.
		styledText.addListener(SWT.Paint, event -> {
			int top = styledText.getTopIndex();
			if (top != topIndex) {
				topIndex = top;
				onLineScroll(top);
				if (scrollAction != null) {
					scrollAction.run();
				}
			}
		});
	}

	@Nullable
	protected Color getLineBackground(int line) {
		return null;
	}

	protected void onLineScroll(int line) {
	}

	/**
	 * The default only redraws. An override that does not call it takes over redrawing.
	 */
	protected void onLineChanged(int oldLineCount) {
		styledText.redraw();
	}

	// The length of a line's text, or -1 if not known.
	protected int getTextLength(int line) {
		return -1;
	}

	protected boolean isTextLine(int line) {
		return true;
	}

	public void setFont(@Nullable Font font) {
		styledText.setFont(font);
	}

	// The current line's colour for LineStylePainter, while the view has the focus.
	@Nullable
	protected Color getCurrentLineColor() {
		return styledText.isFocusControl() ? colorScheme.getGuideColor() : null;
	}

	protected void setWrapEnabled(boolean wrap) {
		styledText.setWordWrap(wrap);
	}

	protected void setContent(TextContent content) {
		// The line count is read before `setText` so the hook can compare it with the new one.
		int oldLineCount = styledText.getLineCount();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < content.getLineCount(); i++) {
			// Lines are joined with no separator, so each line from the content must carry its own
			// line ending.
			text.append(content.getLine(i));
		}
		styledText.setText(text.toString());
		onLineChanged(oldLineCount);
	}

	protected void setScrollAction(Runnable action) {
		scrollAction = action;
	}

	protected int getCurrentLine() {
		return styledText.getLineAtOffset(styledText.getCaretOffset());
	}

	// Per character: the changed characters inside a text line get the side's change colour.
	protected Color[] getLineColors(int line, int length, boolean selected, TextContent content) {
		// Null entries keep the default colour. Selected lines, lines without markers and non-text
		// lines come back all null.
		Color[] colors = new Color[length];
		List markers = content.getMarkersAt(line);
		if (selected || markers == null || !isTextLine(line)) {
			return colors;
		}
		int textLength = getTextLength(line);
		// A negative text length means unknown, and the full length is used instead.
		int limit = textLength < 0 ? length : Math.min(length, textLength);
		// `RangeBase` content picks the side per line; any other content is coloured as the right
		// side.
		Color color = colorScheme.getChangeColor(content instanceof RangeBase range ? range.sideOf(line) : Side.RIGHT);
		for (Object marker : markers) {
			int[] range = (int[])marker;
			// Each marker is an `int[]` {start, end} with end exclusive, clipped to [0, limit).
			// For example, with length 10, text length 6 and marker {4, 9}, only characters 4 and
			// 5 are coloured.
			for (int c = Math.max(0, range[0]); c < Math.min(limit, range[1]); c++) {
				colors[c] = color;
			}
		}
		return colors;
	}

	boolean isSelected(int line) {
		Point selection = styledText.getSelection();
		// An empty selection never counts. Otherwise the test is inclusive from the line of the
		// selection start to the line of its end.
		return selection.x != selection.y && styledText.getLineAtOffset(selection.x) <= line
			&& line <= styledText.getLineAtOffset(selection.y);
	}
}

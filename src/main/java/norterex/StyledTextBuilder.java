/*
 * Builds a string together with SWT style ranges: each styled append records a range at the
 * current end of the text, then appends the text. getStyleRanges gives the ranges for a styled
 * text widget, and getLinkAt maps an offset back to the URL stored on a link range. Plain append
 * adds text with no range.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.syntevo.norterex.TextStyles;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class StyledTextBuilder implements TextBuilder {
	private final StringBuilder text = new StringBuilder();
	private final List<StyleRange> ranges = new ArrayList<>();

	@Override
	public void append(@NotNull String text) {
		this.text.append(text);
	}

	void append(@NotNull String text, @NotNull ThemeKey foreground) {
		addRange(text, style -> style.foreground = ColorRegistry.getColor(foreground.key(), Display.getDefault()));
	}

	void appendBackground(@NotNull String text, @NotNull ThemeKey background) {
		addRange(text, style -> style.background = ColorRegistry.getColor(background.key(), Display.getDefault()));
	}

	@Override
	public void appendTitle(@NotNull String text) {
		addRange(text, style -> style.fontStyle = SWT.BOLD);
	}

	@Override
	public void appendStyled(@NotNull String text, @NotNull TextStyles style) {
		// The style argument is not read; every TextStyles value renders in the gray theme color.
		append(text, new ThemeKey("gray"));
	}

	void appendLink(@NotNull String label, @NotNull String url) {
		addRange(label, style -> {
			style.underline = true;
			style.underlineStyle = SWT.UNDERLINE_LINK;
			style.data = url;
		});
	}

	void appendLineBreaks(int count) {
		// A negative count makes String.repeat throw IllegalArgumentException.
		text.append("\n".repeat(count));
	}

	int length() {
		return text.length();
	}

	@NotNull
	String getText() {
		return text.toString();
	}

	@NotNull
	String toPlainText() {
		// Same as getText, since styling lives only in the ranges.
		return text.toString();
	}

	@NotNull
	StyleRange[] getStyleRanges() {
		return ranges.toArray(new StyleRange[0]);
	}

	@Nullable
	String getLinkAt(int offset) {
		for (StyleRange range : ranges) {
			// Start is inclusive and end exclusive: a link at start 10 with length 4 matches
			// offsets 10 to 13. The first matching range wins.
			if (range.data instanceof String url && offset >= range.start && offset < range.start + range.length) {
				return url;
			}
		}
		return null;
	}

	private void addRange(@NotNull String text, @NotNull Consumer<StyleRange> styler) {
		final StyleRange range = new StyleRange();
		// Start is read before the text is appended, so the range covers exactly the new text.
		range.start = this.text.length();
		range.length = text.length();
		styler.accept(range);
		this.text.append(text);
		// Empty text adds no range, since a zero-length range could match no offset.
		if (range.length > 0) {
			ranges.add(range);
		}
	}
}

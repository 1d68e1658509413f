package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for a table column's renderer. Subclasses measure, paint, compare and give the text of
 * items of type T, and the helpers fill a `TextLayout` from styled text.
 */
abstract class CellRenderer<T> {
	private final @NotNull String title;
	private @Nullable TableView<T> table;

	CellRenderer(@NotNull String title) {
		this.title = title;
	}

	@NotNull
	String getTitle() {
		return title;
	}

	public void setTableModel(@NotNull TableView table) {
		this.table = table;
	}

	protected abstract void measureItem(@NotNull T item, @NotNull TextLayout layout, @NotNull Event event);

	/**
	 * The flag is handed through to the comparison and not interpreted here.
	 */
	public abstract int compare(@NotNull T first, @NotNull T second, boolean polishedStrings);

	protected abstract void paintItem(@NotNull T item, int x, int y, int wrapWidth, int height, @NotNull TextLayout layout,
	                                  @NotNull GC gc, @NotNull Event event);

	@NotNull
	public abstract String getItemText(@NotNull T item);

	protected void applyText(@NotNull StyledTextBuilder text, @NotNull TextLayout layout, @NotNull Event event) {
		layout.setText(text.getText());
		for (StyleRange range : text.getStyleRanges()) {
			// `setStyle` takes an inclusive end, hence the -1. A range at 5 with length 3 covers 5
			// to 7.
			layout.setStyle(range, range.start, range.start + range.length - 1);
		}
	}

	/**
	 * The default ignores the height and only left-aligns.
	 */
	protected void adjustLayout(int height, @NotNull TextLayout layout) {
		layout.setAlignment(SWT.LEFT);
	}
}

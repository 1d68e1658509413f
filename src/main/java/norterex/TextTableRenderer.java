/*
 * paint walks the rows from top to bottom, clipped to the model's row count, drawing each meta
 * label at the left margin and having the cell renderer paint inside bounds computed at the right
 * edge of the client area. clicked uses the same cellBounds calculation, so hit testing matches
 * what was painted. Subclasses answer row count, meta and renderer for a model, and nothing is
 * painted or handled on click until setModel gives a non-null model.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Paints onto the rows of a text: the label of each meta row and, at the right edge, the cell a row has.
// A click on a cell runs it, on a meta row expands it, on another row goes to the click listener.
abstract class TextTableRenderer<T> implements ContentPainter<T> {
	/**
	 * Pixels between the label and the left margin, on each side of the cell text, and between the
	 * cell and the right edge.
	 */
	private static final int PADDING = 4;

	private final TableStyledText table;
	private final Expandable expandable;
	private final ErrorHolder errors;
	@Nullable
	private T model;
	@Nullable
	private RowClickListener clickListener;

	TextTableRenderer(TableStyledText table, ColorScheme colors, Expandable expandable, Theme theme, ErrorHolder errors) {
		this.table = table;
		this.expandable = expandable;
		this.errors = errors;
		table.addListener(SWT.MouseDown, this::clicked);
	}

	protected abstract int getRowCount(@NotNull T model);

	@Nullable
	protected abstract Object getRowMeta(int row, @NotNull T model);

	@Nullable
	protected abstract CellRenderer getCellRenderer(int row, @NotNull T model);

	@Override
	public void setModel(@Nullable T model) {
		this.model = model;
	}

	@Override
	public void setClickListener(RowClickListener listener) {
		clickListener = listener;
	}

	@Override
	public void paint(int top, int bottom, Rectangle clientArea, Event event) {
		if (model == null) {
			return;
		}
		GC gc = event.gc;
		TextLayout layout = new TextLayout(table.getDisplay());
		try {
			layout.setFont(table.getFont());
			// bottom may lie past the last row; the Math.min bound keeps row below getRowCount,
			// and a count of 0 paints nothing.
			for (int row = top; row <= Math.min(bottom, getRowCount(model) - 1); row++) {
				int y = table.getLinePixel(row);
				Object meta = getRowMeta(row, model);
				if (meta != null) {
					gc.setForeground(table.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
					gc.drawString(meta.toString(), table.getLeftMargin() + PADDING, y, true);
				}
				CellRenderer renderer = getCellRenderer(row, model);
				if (renderer != null) {
					Rectangle cell = cellBounds(renderer, row, clientArea);
					renderer.paintItem(row, cell.x, cell.y, cell.width, cell.height, layout, gc, event);
				}
			}
		}
		catch (RuntimeException e) {
			// A failure stops painting the remaining rows and goes to the error holder instead of
			// leaving the paint event.
			errors.set(e);
		}
		finally {
			// The layout is made per paint and always disposed here.
			layout.dispose();
		}
	}

	private Rectangle cellBounds(CellRenderer renderer, int row, Rectangle clientArea) {
		// A fresh GC is made per call because cellBounds also runs on clicks, outside paint.
		GC gc = new GC(table);
		try {
			// Text 40 px wide gives a cell 48 px wide placed at clientArea.width - 52.
			int width = gc.stringExtent(renderer.getItemText(row)).x + 2 * PADDING;
			return new Rectangle(clientArea.width - width - PADDING, table.getLinePixel(row), width, table.getLineHeight());
		}
		finally {
			gc.dispose();
		}
	}

	private void clicked(Event event) {
		// Only the first mouse button is handled.
		if (model == null || event.button != 1) {
			return;
		}
		int row = table.getLineIndex(event.y);
		// Clicks below the last model row are ignored.
		if (row >= getRowCount(model)) {
			return;
		}
		CellRenderer renderer = getCellRenderer(row, model);
		// Only renderers that are Runnable act as links, and only for a click inside the cell; a
		// click elsewhere on such a row falls through.
		if (renderer instanceof Runnable link && cellBounds(renderer, row, table.getClientArea()).contains(event.x, event.y)) {
			link.run();
			return;
		}
		Object meta = getRowMeta(row, model);
		// A meta row expands instead of reaching the click listener.
		if (meta != null) {
			expandable.expand(row, meta);
		}
		else if (clickListener != null) {
			clickListener.rowClicked(row);
		}
	}
}

/*
 * Wraps a TableView of history rows whose text, width, color and sort order all come from a
 * LabelFormatter. init must run before any other table method, because getTable needs the view it
 * creates. Actions are appended at most once each, tracked in items. Row lists and selections go
 * straight to the table, and refresh redraws and then runs an optional callback.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class GraphTable {
	private final @NotNull LabelFormatter formatter;
	private final @NotNull Composite parent;
	private final @NotNull BiPredicate<Object, Object> sameRow;
	private final List<Action> items = new ArrayList<>();
	private @Nullable TableView<HistoryRow> view;
	@NotNull Supplier<String> emptyMessage = () -> "";
	private @Nullable Runnable refreshCallback;

	GraphTable(@NotNull LabelFormatter formatter, @NotNull Composite parent, @NotNull BiPredicate<Object, Object> sameRow) {
		this.formatter = formatter;
		this.parent = parent;
		this.sameRow = sameRow;
	}

	void init() {
		view = new TableView<>(false, parent);
		// Rows count as the same when the constructor's sameRow predicate holds.
		view.setComparator(sameRow::test);
		// Reads the field on every call instead of capturing the current supplier, so
		// setEmptyMessageSupplier still takes effect after init.
		view.setEmptyText(() -> emptyMessage.get());
		view.setLabelProvider(new CellRenderer<>("My History") {
			@Override
			protected void measureItem(@NotNull HistoryRow row, @NotNull TextLayout layout, @NotNull Event event) {
				// The measured width is that of the formatted text as laid out.
				layout.setText(formatter.format(row));
				event.width = layout.getBounds().width;
			}

			@Override
			public int compare(@NotNull HistoryRow first, @NotNull HistoryRow second, boolean polishedStrings) {
				return formatter.format(first).compareTo(formatter.format(second));
			}

			@Override
			protected void paintItem(@NotNull HistoryRow row, int x, int y, int wrapWidth, int height, @NotNull TextLayout layout, @NotNull GC gc, @NotNull Event event) {
				// Only a non-null formatter color changes the foreground; otherwise the GC keeps
				// its current color.
				final Color color = formatter.colorOf(row);
				if (color != null) {
					gc.setForeground(color);
				}
				layout.setText(formatter.format(row));
				// Indents the text 2 pixels and centers it vertically. Example: a row height of 20
				// and text height of 14 draw at y + 3.
				layout.draw(gc, x + 2, y + (height - layout.getBounds().height) / 2);
			}

			@NotNull
			@Override
			public String getItemText(@NotNull HistoryRow row) {
				return formatter.format(row);
			}
		});
	}

	void setEmptyMessageSupplier(@NotNull Supplier<String> supplier) {
		this.emptyMessage = supplier;
	}

	@NotNull
	TableView<HistoryRow> getTable() {
		return Preconditions.checkNotNull(view);
	}

	@NotNull
	Control getControl() {
		return getTable().getTable();
	}

	void reload() {
		getTable().rebuild();
	}

	void refresh() {
		getTable().redraw();
		if (refreshCallback != null) {
			refreshCallback.run();
		}
	}

	void addAction(@NotNull Action action) {
		getTable().add(action);
	}

	void setHeader(@Nullable Header header) {
		getTable().setHeader(header);
	}

	/**
	 * Skips actions already added, compared by equals, so repeated calls append only new ones in
	 * order; nothing is ever removed.
	 */
	void setItems(@NotNull Collection<? extends Action> actions) {
		for (Action action : actions) {
			if (!items.contains(action)) {
				items.add(action);
				getTable().append(action);
			}
		}
	}

	void setRefreshCallback(@Nullable Runnable callback) {
		this.refreshCallback = callback;
	}

	@NotNull
	List<HistoryRow> selectedRows() {
		return getTable().getSelectedItems();
	}

	boolean isFiltered() {
		return formatter.isFilterMode();
	}

	@NotNull
	List<HistoryRow> rows() {
		return getTable().getItems();
	}

	void select(@NotNull HistoryRow row) {
		getTable().select(row);
	}

	void clearItems() {
		// Replaces the rows with an empty list and an empty selection.
		getTable().selectRows(List.of(), false, false, Set.of());
	}

	void clearSelection() {
		getTable().getTable().deselectAll();
	}

	int selectedCount() {
		return getTable().getTable().getSelectionCount();
	}

	void setRows(@NotNull List<HistoryRow> rows, @NotNull Set<HistoryRow> selected) {
		// Replaces all rows and selects those contained in selected.
		getTable().selectRows(rows, false, false, selected);
	}
}

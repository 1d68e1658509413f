/*
 * Single-column, owner-drawn table over a list of items. The renderer measures and paints each
 * row, a label inside the table shows the empty text when there are no items, and each menu
 * request builds a context menu from a header and actions. selectRows replaces or extends the
 * items, rebuild recreates the SWT rows and restores the selection through the comparator, and a
 * suppression counter keeps programmatic selection changes from firing the selection callback.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TableView<T> {
	private final @NotNull Table table;
	private final @NotNull TableColumn column;
	private final @NotNull Label emptyLabel;
	private final List<T> items = new ArrayList<>();
	private final List<Action> actions = new ArrayList<>();
	private @Nullable CellRenderer<T> renderer;
	private @Nullable Header header;
	/**
	 * Matches items across rebuilds to restore the selection; the default is equals.
	 */
	private @NotNull BiPredicate<T, T> comparator = Object::equals;
	private @NotNull Supplier<String> emptyText = () -> "";
	private @NotNull Runnable onSelectionChanged = () -> {
	};
	private @NotNull Runnable onFocus = () -> {
	};
	/**
	 * Nesting depth of programmatic updates; while it is above zero, SWT selection events do not
	 * reach onSelectionChanged.
	 */
	private int suppressed;

	TableView(boolean border, @NotNull Composite parent) {
		table = new Table(parent, SWT.SINGLE | SWT.FULL_SELECTION | (border ? SWT.BORDER : SWT.NONE));
		column = new TableColumn(table, SWT.LEFT);
		emptyLabel = new Label(table, SWT.NONE);
		emptyLabel.setForeground(table.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		emptyLabel.setLocation(4, 4);
		// Keeps the single column as wide as the client area.
		table.addListener(SWT.Resize, e -> column.setWidth(table.getClientArea().width));
		table.addListener(SWT.MeasureItem, this::measure);
		// Clears the foreground bit so SWT skips the item text, which paint draws instead; SWT
		// still draws the background and selection.
		table.addListener(SWT.EraseItem, e -> e.detail &= ~SWT.FOREGROUND);
		table.addListener(SWT.PaintItem, this::paint);
		table.addListener(SWT.Selection, e -> {
			if (suppressed == 0) {
				onSelectionChanged.run();
			}
		});
		table.addListener(SWT.FocusIn, e -> onFocus.run());
		table.addListener(SWT.MenuDetect, e -> showMenu());
	}

	void setMultiSelect(boolean multiSelect) {
	}

	void setSorter(@NotNull DefaultSorter sorter) {
	}

	void setLabelProvider(@NotNull CellRenderer<T> renderer) {
		this.renderer = renderer;
		// The renderer gets a back reference to this view before the column title is read from it.
		renderer.setTableModel(this);
		column.setText(renderer.getTitle());
	}

	void setColumnWeight(int columnIndex, int weight) {
	}

	void setComparator(@NotNull BiPredicate<T, T> comparator) {
		this.comparator = comparator;
	}

	void setEmptyText(@NotNull Supplier<String> emptyText) {
		this.emptyText = emptyText;
	}

	void setOnSelectionChanged(@NotNull Runnable runnable) {
		onSelectionChanged = runnable;
	}

	void setOnFocus(@NotNull Runnable runnable) {
		onFocus = runnable;
	}

	void add(@NotNull Action action) {
		actions.add(action);
	}

	void setHeader(@Nullable Header header) {
		this.header = header;
	}

	void append(@NotNull Action action) {
		actions.add(action);
	}

	@NotNull
	Table getTable() {
		return table;
	}

	@NotNull
	List<T> getItems() {
		// Returns a copy, so callers cannot change the items, and later changes do not show in the
		// returned list.
		return List.copyOf(items);
	}

	void rebuild() {
		// The selection is captured before removeAll clears it, and is reapplied to the new rows.
		final List<T> selected = getSelectedItems();
		// A counter rather than a flag lets rebuild run inside selectRows, which has already
		// incremented it.
		suppressed++;
		try {
			table.removeAll();
			for (int i = 0; i < items.size(); i++) {
				new TableItem(table, SWT.NONE).setText(renderer != null ? renderer.getItemText(items.get(i)) : "");
			}
			selectIndices(selected);
			// The empty text is fetched from the supplier on each rebuild, so it can follow the
			// current state; pack then sizes the label to it.
			emptyLabel.setText(items.isEmpty() ? emptyText.get() : "");
			emptyLabel.pack();
		}
		finally {
			suppressed--;
		}
	}

	void redraw() {
		table.redraw();
	}

	void select(@NotNull T item) {
		// setSelection sends no selection event, so the callback is run here directly.
		selectIndices(List.of(item));
		onSelectionChanged.run();
	}

	@NotNull
	List<T> getSelectedItems() {
		final List<T> selected = new ArrayList<>();
		for (int index : table.getSelectionIndices()) {
			// Skips table indices past the end of the item list.
			if (index < items.size()) {
				selected.add(items.get(index));
			}
		}
		return selected;
	}

	int getTopIndex() {
		return table.getTopIndex();
	}

	boolean isSuppressed() {
		return suppressed > 0;
	}

	boolean selectRows(@NotNull List<T> rows, boolean append, boolean keepSelection, @NotNull Set<T> targets) {
		suppressed++;
		try {
			// With append the existing items stay and the rows follow them; otherwise the rows
			// replace them.
			if (!append) {
				items.clear();
			}
			items.addAll(rows);
			rebuild();
			// Targets are selected after rebuild, replacing the selection that rebuild restored.
			selectIndices(targets);
		}
		finally {
			suppressed--;
		}
		// Runs once, after the counter drops, so the whole update yields a single callback.
		onSelectionChanged.run();
		final int index = table.getSelectionIndex();
		// Number of rows that fit the client area; the max avoids dividing by zero when the item
		// height is 0. E.g. a height of 200 with items of 20 gives 10.
		final int visible = table.getClientArea().height / Math.max(1, table.getItemHeight());
		// True when nothing is selected or the selected row lies among the visible ones, e.g. top
		// index 5 with 10 visible covers indices 5 to 14.
		return index < 0 || index >= table.getTopIndex() && index < table.getTopIndex() + visible;
	}

	void reveal(@NotNull Set<T> rows, boolean atTop) {
		// Scrolling to the first row first lets showSelection then scroll from the top to the
		// selection.
		if (atTop) {
			table.setTopIndex(0);
		}
		table.showSelection();
	}

	private void selectIndices(@NotNull Collection<T> selected) {
		final List<Integer> indices = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			for (T item : selected) {
				// Every item is tested against every target, and indices come out in ascending
				// order.
				if (comparator.test(items.get(i), item)) {
					indices.add(i);
				}
			}
		}
		table.setSelection(indices.stream().mapToInt(Integer::intValue).toArray());
	}

	private void measure(@NotNull Event event) {
		// Only the first column of real items is handled; other events keep the SWT defaults.
		if (renderer == null || event.index != 0 || event.item == null) {
			return;
		}
		// A fresh layout with the table font is made for each event and disposed in finally, so
		// its native resource is released even when the renderer throws.
		final TextLayout layout = new TextLayout(table.getDisplay());
		try {
			layout.setFont(table.getFont());
			// Width starts at 0 so that the renderer sets it from what it measures.
			event.width = 0;
			renderer.measureItem(items.get(table.indexOf((TableItem) event.item)), layout, event);
		}
		finally {
			layout.dispose();
		}
	}

	private void paint(@NotNull Event event) {
		if (renderer == null || event.index != 0 || event.item == null) {
			return;
		}
		final TextLayout layout = new TextLayout(table.getDisplay());
		try {
			layout.setFont(table.getFont());
			// The paint width runs from the item's x to the right edge of the client area.
			final int width = table.getClientArea().width - event.x;
			renderer.paintItem(items.get(table.indexOf((TableItem) event.item)), event.x, event.y, width, event.height,
					layout, event.gc, event);
		}
		finally {
			layout.dispose();
		}
	}

	private void showMenu() {
		// With no header and no actions the method returns early, so any earlier menu stays on the
		// table.
		if (actions.isEmpty() && header == null) {
			return;
		}
		// The previous menu is disposed before a new one is made, so each request builds fresh
		// items and old menus do not pile up.
		if (table.getMenu() != null) {
			table.getMenu().dispose();
		}
		final Menu menu = new Menu(table);
		table.setMenu(menu);
		final MenuBuilder builder = new MenuBuilder(menu);
		if (header != null) {
			// Header entries come first, then the actions in the order they were added.
			header.fill(builder);
		}
		for (Action action : actions) {
			builder.add(action);
		}
	}
}

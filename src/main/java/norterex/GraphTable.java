package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class GraphTable implements TableModel {
	private final @NotNull LabelFormatter formatter;
	private final @NotNull Composite parent;
	private final @NotNull BiPredicate<Object, Object> sameRow;
	private final List<HistoryRow> rows = new ArrayList<>();
	private final List<Action> actions = new ArrayList<>();
	private final List<Action> items = new ArrayList<>();
	private @Nullable Table table;
	private @Nullable Header header;
	@NotNull Supplier<String> emptyMessage = () -> "";
	private @Nullable Runnable refreshCallback;

	GraphTable(@NotNull LabelFormatter formatter, @NotNull Composite parent, @NotNull BiPredicate<Object, Object> sameRow) {
		this.formatter = formatter;
		this.parent = parent;
		this.sameRow = sameRow;
	}

	void init() {
		final Table table = new Table(parent, SWT.MULTI | SWT.FULL_SELECTION);
		this.table = table;
		final TableColumn column = new TableColumn(table, SWT.LEFT);
		table.addListener(SWT.Resize, e -> column.setWidth(Math.max(200, table.getClientArea().width)));
		table.addListener(SWT.Paint, e -> {
			if (rows.isEmpty()) {
				final String text = emptyMessage.get();
				e.gc.drawText(text, 10, 10, true);
			}
		});
		final Menu menu = new Menu(table);
		table.setMenu(menu);
		menu.addListener(SWT.Show, e -> {
			for (MenuItem item : menu.getItems()) {
				item.dispose();
			}
			final MenuBuilder builder = new MenuBuilder(menu);
			if (header != null) {
				header.fill(builder);
			}
			for (Action action : items) {
				builder.add(action);
			}
			for (Action action : actions) {
				builder.add(action);
			}
		});
	}

	void setEmptyMessageSupplier(@NotNull Supplier<String> supplier) {
		this.emptyMessage = supplier;
	}

	@NotNull
	Table getTable() {
		return table();
	}

	@NotNull
	@Override
	public Control getControl() {
		return table();
	}

	void reload() {
		final Table table = table();
		table.removeAll();
		for (HistoryRow row : rows) {
			final TableItem item = new TableItem(table, SWT.NONE);
			item.setData(row);
		}
		refresh();
	}

	void refresh() {
		final Table table = table();
		for (TableItem item : table.getItems()) {
			final HistoryRow row = (HistoryRow) item.getData();
			item.setText(formatter.format(row));
			item.setForeground(formatter.colorOf(row));
		}
		table.redraw();
		if (refreshCallback != null) {
			refreshCallback.run();
		}
	}

	void addAction(@NotNull Action action) {
		actions.add(action);
	}

	void setHeader(@Nullable Header header) {
		this.header = header;
	}

	void setItems(@NotNull Collection<? extends Action> items) {
		this.items.clear();
		this.items.addAll(items);
	}

	void setRefreshCallback(@Nullable Runnable callback) {
		this.refreshCallback = callback;
	}

	@NotNull
	List<HistoryRow> selectedRows() {
		final List<HistoryRow> selected = new ArrayList<>();
		for (int index : table().getSelectionIndices()) {
			selected.add(rows.get(index));
		}
		return selected;
	}

	boolean isFiltered() {
		return formatter.isFilterMode();
	}

	@NotNull
	@Override
	public List<HistoryRow> rows() {
		return List.copyOf(rows);
	}

	void select(@NotNull HistoryRow row) {
		final int index = indexOf(row);
		if (index >= 0) {
			table().setSelection(index);
		}
	}

	void clearItems() {
		rows.clear();
		table().removeAll();
		table().redraw();
	}

	void clearSelection() {
		table().deselectAll();
	}

	int selectedCount() {
		return table().getSelectionCount();
	}

	void setRows(@NotNull List<HistoryRow> newRows, @NotNull Set<HistoryRow> selected) {
		rows.clear();
		rows.addAll(newRows);
		reload();
		final List<Integer> indices = new ArrayList<>();
		for (HistoryRow row : selected) {
			final int index = indexOf(row);
			if (index >= 0) {
				indices.add(index);
			}
		}
		table().setSelection(indices.stream().mapToInt(Integer::intValue).toArray());
	}

	private int indexOf(@NotNull HistoryRow row) {
		for (int i = 0; i < rows.size(); i++) {
			if (sameRow.test(rows.get(i), row)) {
				return i;
			}
		}
		return -1;
	}

	@NotNull
	private Table table() {
		return Preconditions.checkNotNull(table);
	}
}

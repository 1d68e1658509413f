/*
 * Builds SWT tables with a visible header and one left-aligned column per given title, and
 * replaces all rows of such a table in one pass.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;

final class Tables {
	private Tables() {
	}

	@NotNull
	static Table create(@NotNull Composite parent, int style, @NotNull String... columns) {
		final Table table = new Table(parent, style | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
		table.setHeaderVisible(true);
		for (String column : columns) {
			final TableColumn tableColumn = new TableColumn(table, SWT.LEFT);
			tableColumn.setText(column);
			// A column with an empty title gets a narrow 30-pixel width; any other title gets 160
			// pixels.
			tableColumn.setWidth(column.isEmpty() ? 30 : 160);
		}
		return table;
	}

	static void setRows(@NotNull Table table, @NotNull List<String[]> rows) {
		// Redraw stays off while rows are removed and re-added, so the table repaints once at the
		// end rather than once per item.
		table.setRedraw(false);
		table.removeAll();
		for (String[] row : rows) {
			new TableItem(table, SWT.NONE).setText(row);
		}
		table.setRedraw(true);
	}
}

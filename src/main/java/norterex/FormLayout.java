/*
 * Lays out label-and-combo pairs and gaps in a single grid, one row at a time. Each new control is
 * moved below the previous one, and the column count grows to match the widest row. nextRow closes
 * the current row and stretches the last control of each finished row across the columns left
 * over.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

/** Lays out fields in rows of label and combo pairs. */
final class FormLayout {
	@NotNull
	private final Composite parent;
	@NotNull
	private final GridLayout grid = new GridLayout(1, false);
	private final List<List<Control>> rows = new ArrayList<>();
	private List<Control> row = new ArrayList<>();
	private Control last;

	FormLayout(@NotNull Composite parent) {
		this.parent = parent;
		parent.setLayout(grid);
	}

	void addField(@NotNull LabeledCombo field) {
		place(field.getLabel());
		place(field.getCombo());
		field.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	void addGap() {
		Label gap = new Label(parent, SWT.NONE);
		gap.setLayoutData(new GridData(16, SWT.DEFAULT));
		place(gap);
	}

	void nextRow() {
		if (row.isEmpty()) {
			return;
		}
		rows.add(row);
		row = new ArrayList<>();
		// Every earlier row is re-spanned, because a wider new row may have raised the column
		// count.
		for (List<Control> cells : rows) {
			Control end = cells.getLast();
			GridData data = end.getLayoutData() instanceof GridData existing ? existing : new GridData();
			// Example: with 4 columns, a row of 2 controls gets a span of 3 on its last control,
			// so the row fills the grid.
			data.horizontalSpan = grid.numColumns - cells.size() + 1;
			end.setLayoutData(data);
		}
		parent.layout(true);
	}

	private void place(@NotNull Control control) {
		if (last != null) {
			// Keeps the children in placement order, because the grid fills its cells in child
			// order.
			control.moveBelow(last);
		}
		last = control;
		row.add(control);
		grid.numColumns = Math.max(grid.numColumns, row.size());
	}
}

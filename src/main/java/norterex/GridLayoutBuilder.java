/*
 * Collects controls into a grid by row and column, then builds the SWT GridLayout for them. The
 * add methods only record cells. apply sorts the cells, fills every gap and row end with empty
 * labels sized by the declared column widths, and reorders the children so their order matches the
 * grid. Column widths must be declared before apply, one per column. addCell, addFullRow and
 * addSpan set layout data directly and record no cell.
 */
package norterex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.graphics.Font;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class GridLayoutBuilder {
	private final @NotNull Composite composite;
	/**
	 * Declared widths in column order; the list's size sets the column count in apply.
	 */
	private final List<Integer> columnWidths = new ArrayList<>();
	/**
	 * Recorded placements; nothing is laid out until apply.
	 */
	private final List<Cell> cells = new ArrayList<>();
	/**
	 * Advanced by nextRow and nextSection for callers to read back through getRow; add takes its
	 * row explicitly.
	 */
	private int row;

	GridLayoutBuilder(@NotNull Composite composite) {
		this.composite = composite;
		// A one-column layout with no margins, used until apply installs a new layout with one
		// column per declared width.
		final GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
	}

	@NotNull
	static GridLayoutBuilder of(@NotNull Composite composite) {
		return new GridLayoutBuilder(composite);
	}

	void addCell(@Nullable Control control) {
		if (control != null) {
			control.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		}
	}

	void addFullRow(@Nullable Control control) {
		if (control != null) {
			control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}
	}

	void nextRow() {
		row++;
	}

	void endRow() {
	}

	void addSpan(@NotNull Control control, int horizontalSpan, int verticalSpan) {
		control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, horizontalSpan, verticalSpan));
	}

	void addIndentColumn() {
		columnWidths.add(16);
	}

	void addLabelColumn() {
		columnWidths.add(SWT.DEFAULT);
	}

	void addSpacingColumn() {
		columnWidths.add(8);
	}

	void addGrowingColumn() {
		columnWidths.add(-1);
	}

	int getRow() {
		return row;
	}

	/** Starts a row after an empty one. */
	void nextSection() {
		row += 2;
	}

	/** Places a control, a check box, or a labeled field (its label here, its input two columns on). */
	void add(@NotNull Object item, int row, int column) {
		if (item instanceof LabeledCombo combo) {
			cell(combo.getLabel(), row, column, 1, SWT.LEFT, false);
		} else if (item instanceof TextField field) {
			addLabeled(field, row, column);
		} else if (item instanceof PathChooserField field) {
			cell(field.getField().getLabel(), row, column, 1, SWT.LEFT, false);
			cell(field.getControl(), row, column + 2, 1, SWT.FILL, true);
		} else if (item instanceof ArgumentsField field) {
			cell(field.getField().getLabel(), row, column, 1, SWT.LEFT, false);
			cell(field.getControl(), row, column + 2, 1, SWT.FILL, true);
		} else {
			// Anything else must be a CheckboxField or a Control; other types fail the cast with
			// ClassCastException.
			cell(item instanceof CheckboxField checkbox ? checkbox.getControl() : (Control) item, row, column, 1, SWT.LEFT, false);
		}
	}

	/**
	 * rowSpan is not used; each cell is one row tall.
	 */
	void addSpanning(@NotNull Object item, int row, int column, int rowSpan, int columnSpan) {
		Control control;
		// A nested builder's cells are moved into a new composite, which the nested builder lays
		// out and which is then recorded here as one spanning cell.
		if (item instanceof GridLayoutBuilder nested) {
			Composite box = new Composite(composite, SWT.NONE);
			for (Cell cell : nested.cells) {
				cell.control.setParent(box);
			}
			nested.apply(box);
			control = box;
		} else {
			control = item instanceof CheckboxField checkbox ? checkbox.getControl() : (Control) item;
		}
		cell(control, row, column, columnSpan, SWT.FILL, true);
	}

	void addHeader(@NotNull String text, int row, int column, int rowSpan, int columnSpan, @NotNull Font font) {
		Label header = new Label(composite, SWT.NONE);
		header.setText(text);
		header.setFont(font);
		cell(header, row, column, columnSpan, SWT.LEFT, false);
	}

	void addAligned(@NotNull Control control, int row, int column, @NotNull Alignment vertical, @NotNull Alignment horizontal) {
		// A horizontal FILL grabs extra space; any other value centers the control, and vertical
		// is not used.
		cell(control, row, column, 1, horizontal == Alignment.FILL ? SWT.FILL : SWT.CENTER, horizontal == Alignment.FILL);
	}

	void addLabeled(@NotNull TextField field, int row, int column) {
		cell(field.getLabel(), row, column, 1, SWT.LEFT, false);
		cell(field.getControl(), row, column + 2, 1, SWT.FILL, true);
	}

	/** Lays the cells out row by row on the composite, filling the empty cells. */
	void apply() {
		apply(composite);
	}

	private void apply(@NotNull Composite target) {
		// One grid column per declared width; horizontalSpacing 0 leaves any spacing to the filler
		// columns.
		GridLayout layout = new GridLayout(columnWidths.size(), false);
		layout.horizontalSpacing = 0;
		target.setLayout(layout);
		// Sorting by row and then column lets each row's pass fill the gaps from left to right.
		cells.sort(Comparator.comparingInt((Cell cell) -> cell.row).thenComparingInt(cell -> cell.column));
		Control previous = null;
		// After sorting, the last cell has the highest row; any earlier row with no cells becomes
		// a full row of fillers.
		int lastRow = cells.isEmpty() ? -1 : cells.getLast().row;
		for (int r = 0; r <= lastRow; r++) {
			int column = 0;
			for (Cell cell : cells) {
				if (cell.row != r) {
					continue;
				}
				// Fills the columns skipped before this cell. Example: with 4 columns and a
				// labeled field at row 0, column 0, this gives label at 0, filler at 1, input at
				// 2, and filler at 3.
				for (; column < cell.column; column++) {
					previous = place(filler(target, column), previous);
				}
				GridData data = new GridData(cell.alignment, SWT.CENTER, cell.grab, false, cell.span, 1);
				// Keeps only a width hint set earlier, for example by addCell; alignment, grab and
				// span come from the cell.
				if (cell.control.getLayoutData() instanceof GridData given) {
					data.widthHint = given.widthHint;
				}
				cell.control.setLayoutData(data);
				// GridLayout places children in child order, so each control is moved just after
				// the previous one.
				previous = place(cell.control, previous);
				column += cell.span;
			}
			for (; column < columnWidths.size(); column++) {
				previous = place(filler(target, column), previous);
			}
		}
	}

	@NotNull
	private Control filler(@NotNull Composite target, int column) {
		Label filler = new Label(target, SWT.NONE);
		int width = columnWidths.get(column);
		// Negative widths, which include both -1 and SWT.DEFAULT, make a filler that grabs space
		// with a hint of 0; other widths become a fixed hint. Example: an indent column gives a
		// 16-pixel filler.
		filler.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, width < 0, false));
		((GridData) filler.getLayoutData()).widthHint = Math.max(width, 0);
		return filler;
	}

	@NotNull
	private static Control place(@NotNull Control control, @Nullable Control previous) {
		if (previous == null) {
			// moveAbove(null) puts the first control at the top, which makes it first among the
			// children.
			control.moveAbove(null);
		} else {
			control.moveBelow(previous);
		}
		return control;
	}

	private void cell(@NotNull Control control, int row, int column, int span, int alignment, boolean grab) {
		cells.add(new Cell(control, row, column, span, alignment, grab));
	}

	private record Cell(@NotNull Control control, int row, int column, int span, int alignment, boolean grab) {
	}
}

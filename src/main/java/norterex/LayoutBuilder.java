/*
 * Gives controls GridData from abstract alignments and counts how many controls were added.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

final class LayoutBuilder {
	private int columns;

	int getRow() {
		return 0;
	}

	int defaultSpan() {
		return 1;
	}

	int fillSpan() {
		return -1;
	}

	void beginCenter() {
	}

	void beginRight() {
	}

	void add(@NotNull Control control, int row, int span, @NotNull Align horizontal, @NotNull Align vertical) {
		// Only the two alignments are set, plus a horizontal grab for a negative span such as
		// fillSpan's -1. defaultSpan's 1 grabs nothing, and the row is not used.
		final GridData data = new GridData(swt(horizontal), swt(vertical), span < 0, false);
		control.setLayoutData(data);
		// Counts one per added control, whatever its span.
		columns++;
	}

	int getColumns() {
		return columns;
	}

	private static int swt(@NotNull Align align) {
		return switch (align) {
			case FILL -> SWT.FILL;
			case BEGIN -> SWT.BEGINNING;
			case CENTER -> SWT.CENTER;
		};
	}
}

package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class GridLayoutBuilder {
	private final @NotNull Composite composite;

	GridLayoutBuilder(@NotNull Composite composite) {
		this.composite = composite;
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
	}

	void endRow() {
	}

	void addSpan(@NotNull Control control, int horizontalSpan, int verticalSpan) {
		control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, horizontalSpan, verticalSpan));
	}
}

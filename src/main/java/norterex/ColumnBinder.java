/*
 * Lays controls out in one column on a composite, with no margins or vertical spacing. Added
 * controls fill the width at their natural height, while attached ones also take the remaining
 * height.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

final class ColumnBinder {
	private final @NotNull Composite composite;

	private ColumnBinder(@NotNull Composite composite) {
		this.composite = composite;
		final GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		composite.setLayout(layout);
	}

	@NotNull
	static ColumnBinder forComposite(@NotNull Composite composite) {
		return new ColumnBinder(composite);
	}

	@NotNull
	static ColumnBinder create(@NotNull Composite parent) {
		return new ColumnBinder(new Composite(parent, SWT.NONE));
	}

	@NotNull
	Control getControl() {
		return composite;
	}

	void add(@NotNull Control control) {
		control.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	void attach(@NotNull Control control) {
		control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	void bindTo(@NotNull Control control) {
		Control child = control;
		// Walks up from the control to the composite's direct child, which then gets the filling
		// layout data; the control must lie inside the composite.
		while (child.getParent() != composite) {
			child = child.getParent();
		}
		attach(child);
	}

	void add(@NotNull ComboEnumField field) {
		// The field's control is moved into the composite before it gets layout data.
		field.getControl().setParent(composite);
		add(field.getControl());
	}

	void setContent(@NotNull GridLayoutBuilder content) {
		content.apply();
	}
}

package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

final class ControlBinder2 {
	private final @NotNull Composite composite;

	private ControlBinder2(@NotNull Composite composite) {
		this.composite = composite;
		final GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		composite.setLayout(layout);
	}

	@NotNull
	static ControlBinder2 forComposite(@NotNull Composite composite) {
		return new ControlBinder2(composite);
	}

	@NotNull
	static ControlBinder2 create(@NotNull Composite parent) {
		return new ControlBinder2(new Composite(parent, SWT.NONE));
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
		while (child.getParent() != composite) {
			child = child.getParent();
		}
		attach(child);
	}

	void add(@NotNull ComboEnumField field) {
		field.getControl().setParent(composite);
		add(field.getControl());
	}

	void setContent(@NotNull GridLayoutBuilder content) {
		content.apply();
	}
}

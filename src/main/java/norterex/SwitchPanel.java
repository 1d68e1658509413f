/*
 * Composite with a stack layout that shows one child at a time; show makes the control the top one
 * and lays out again so the switch appears at once.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

final class SwitchPanel extends Composite {
	private final StackLayout stack = new StackLayout();

	SwitchPanel(@NotNull Composite parent) {
		super(parent, SWT.NONE);
		setLayout(stack);
	}

	void show(@NotNull Control control) {
		stack.topControl = control;
		layout();
	}
}

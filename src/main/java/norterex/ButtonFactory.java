/*
 * Builds push buttons labelled with an action's name. Each selection event runs the action
 * directly.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

final class ButtonFactory {
	private ButtonFactory() {
	}

	@NotNull
	static Button create(@NotNull Action action, @NotNull Composite parent) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(action.getName());
		button.addListener(SWT.Selection, event -> action.run());
		return button;
	}
}

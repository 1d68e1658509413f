/*
 * Static SWT helpers. One makes a pane whose FillLayout lets its children share its whole area.
 * One sets up a StyledText with EdtRunner's default font, editable unless readOnly. One makes a
 * toggle or push button.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

final class Layouts {
	private Layouts() {
	}

	@NotNull
	static Composite createPane(@NotNull Composite parent) {
		final Composite pane = new Composite(parent, SWT.NONE);
		pane.setLayout(new FillLayout());
		return pane;
	}

	static void configure(@NotNull StyledText text, boolean readOnly) {
		text.setFont(EdtRunner.getInstance().getDefaultFont());
		text.setEditable(!readOnly);
	}

	@NotNull
	static Button createButton(boolean toggle, @NotNull Composite parent) {
		return new Button(parent, toggle ? SWT.TOGGLE : SWT.PUSH);
	}
}

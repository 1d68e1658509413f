/*
 * Row of an indeterminate progress bar and a status label that defaults to the translated loading
 * text; a tooltip can report how long loading has taken.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ProgressPanel {
	private final @NotNull Composite control;
	private final @NotNull Label label;

	ProgressPanel(@NotNull Image image, @NotNull Composite parent) {
		control = new Composite(parent, SWT.NONE);
		control.setLayout(new RowLayout());
		new ProgressBar(control, SWT.INDETERMINATE);
		label = new Label(control, SWT.NONE);
		label.setText(Texts.translate("Loading"));
	}

	void setProgress(@NotNull Long since) {
		// Elapsed whole seconds by integer division; for example, a start 2500 ms ago shows 2 s.
		control.setToolTipText(Texts.translate("Loading") + " " + (System.currentTimeMillis() - since) / 1000 + " s");
	}

	@NotNull
	Control getControl() {
		return control;
	}

	void setText(@Nullable String text) {
		// Null restores the default loading text, and layout() lets the row layout resize the
		// label to fit the new text.
		label.setText(text != null ? text : Texts.translate("Loading"));
		control.layout();
	}
}

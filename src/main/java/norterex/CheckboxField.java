/*
 * Wraps a check-box button with a label so forms can set, read and enable it.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

final class CheckboxField implements EnablementTarget {
	@NotNull
	private final Button button;

	CheckboxField(@NotNull String label, @NotNull Composite parent) {
		button = new Button(parent, SWT.CHECK);
		button.setText(label);
	}

	@NotNull
	Button getControl() {
		return button;
	}

	void setSelected(boolean selected) {
		button.setSelection(selected);
		// In SWT, setSelection alone fires no selection event, so listeners are notified by hand.
		// This lets them react to programmatic changes as well as clicks.
		button.notifyListeners(SWT.Selection, null);
	}

	boolean isSelected() {
		return button.getSelection();
	}

	@Override
	public void setEnabled(boolean enabled) {
		button.setEnabled(enabled);
	}

	void attach(@NotNull ButtonStyle style) {
	}
}

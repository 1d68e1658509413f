/*
 * Adapts fields to a common enable/disable target and keeps those targets in step with a check
 * box. bind applies the box's state once right away, then again on each selection event.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** Enables fields while a check box is selected. */
final class EnablementBinding {
	private EnablementBinding() {
	}

	@NotNull
	static EnablementTarget of(@NotNull Object field) {
		if (field instanceof EnablementTarget target) {
			return target;
		}
		if (field instanceof LabeledCombo combo) {
			return combo::setEnabled;
		}
		// Any other field is cast to Control, so a field of another kind fails with
		// ClassCastException.
		return ((Control) field)::setEnabled;
	}

	static void bind(@NotNull CheckboxField checkbox, @NotNull EnablementTarget... targets) {
		Runnable update = () -> {
			for (EnablementTarget target : targets) {
				target.setEnabled(checkbox.isSelected());
			}
		};
		checkbox.getControl().addListener(SWT.Selection, event -> update.run());
		update.run();
	}
}

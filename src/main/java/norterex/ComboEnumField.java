/*
 * Keeps the combo's items and a parallel list of values in step, so a selection index maps back to
 * its value. The optional label is created before the combo in the same parent.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A read-only combo box of labeled values. */
final class ComboEnumField implements EnablementTarget {
	@Nullable
	private final Label label;
	@NotNull
	private final Combo combo;
	/**
	 * Index i holds the value of combo item i; only addItem appends to both lists, which keeps
	 * them aligned.
	 */
	private final List<Object> values = new ArrayList<>();

	ComboEnumField(@Nullable String label, @NotNull Composite parent) {
		this.label = label != null ? new Label(parent, SWT.NONE) : null;
		if (this.label != null) {
			this.label.setText(label);
		}
		combo = new Combo(parent, SWT.READ_ONLY);
	}

	@NotNull
	Combo getControl() {
		return combo;
	}

	void addItem(@NotNull String text, @NotNull Object value) {
		combo.add(text);
		values.add(value);
	}

	void select(@NotNull Object value) {
		// indexOf uses equals and takes the first match. An unknown value gives -1, which SWT's
		// select ignores, so the current selection stays.
		combo.select(values.indexOf(value));
	}

	@Nullable
	Object getSelectedValue() {
		int index = combo.getSelectionIndex();
		// An index of -1 means nothing is selected, so null is returned.
		return index >= 0 ? values.get(index) : null;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The label is enabled or disabled along with the combo, so both look the same.
		if (label != null) {
			label.setEnabled(enabled);
		}
		combo.setEnabled(enabled);
	}

	void attach(@NotNull ButtonStyle style) {
	}
}

/*
 * A composite whose only child is a read-only combo box of fixed choices, stretched to fill it.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

final class ChoiceCombo extends Composite {
	private final @NotNull Combo combo;

	ChoiceCombo(@NotNull Composite parent, @NotNull String... choices) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		combo = new Combo(this, SWT.READ_ONLY);
		combo.setItems(choices);
	}

	void select(int index) {
		combo.select(index);
	}

	/**
	 * Returns -1 while nothing is selected.
	 */
	int getSelectionIndex() {
		return combo.getSelectionIndex();
	}

	/**
	 * Listeners are added to the inner combo rather than to the composite, so events raised by the
	 * combo reach them.
	 */
	@Override
	public void addListener(int eventType, Listener listener) {
		combo.addListener(eventType, listener);
	}
}

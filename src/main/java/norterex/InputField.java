/*
 * Keeps a typed item list parallel to the combo's entries, so a combo index maps back to its item.
 * Subclasses supply the display text through labelOf.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A label with a combo box of items, each shown by its label. */
abstract class InputField<T> extends LabeledCombo {
	private final List<T> items = new ArrayList<>();

	InputField(@NotNull String label, @NotNull Composite parent) {
		super(label, parent);
	}

	@NotNull
	protected abstract String labelOf(@NotNull T item);

	void setItems(@NotNull List<T> items) {
		this.items.clear();
		this.items.addAll(items);
		// Item i's label becomes combo entry i. Both lists are replaced together, which
		// getSelectedItem relies on.
		getCombo().setItems(items.stream().map(this::labelOf).toArray(String[]::new));
	}

	@Nullable
	T getSelectedItem() {
		final int index = getCombo().getSelectionIndex();
		// An index of -1 means no entry is selected and yields null.
		return index >= 0 ? items.get(index) : null;
	}
}

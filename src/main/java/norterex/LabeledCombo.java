/*
 * Creates a label and a drop-down combo as consecutive children of the parent, in that order.
 * Change listeners collect in a list but are only called once prepare has hooked the combo's
 * Modify event.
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

/** A label with an editable combo box. */
class LabeledCombo {
	@NotNull
	private final Label label;
	@NotNull
	private final Combo combo;
	private final List<FieldChangeListener> listeners = new ArrayList<>();

	LabeledCombo(@NotNull String text, @NotNull Composite parent) {
		label = new Label(parent, SWT.NONE);
		label.setText(text);
		combo = new Combo(parent, SWT.DROP_DOWN);
	}

	@NotNull
	Label getLabel() {
		return label;
	}

	@NotNull
	Combo getCombo() {
		return combo;
	}

	void setItems(@NotNull List items, @Nullable String value) {
		// Each item is shown through String.valueOf, so a null item appears as "null". The combo's
		// text is then set to value, or cleared when value is null.
		combo.setItems(((List<?>) items).stream().map(String::valueOf).toArray(String[]::new));
		setText(value);
	}

	void setText(@Nullable String value) {
		combo.setText(value != null ? value : "");
	}

	@NotNull
	String getText() {
		return combo.getText();
	}

	@NotNull
	String value() {
		return combo.getText();
	}

	void setColumns(int columns) {
		// Taking the maximum never lowers an existing text limit.
		combo.setTextLimit(Math.max(combo.getTextLimit(), columns));
		// Asks for about 8 pixels per column and leaves the height to the default. For example, 20
		// columns requests a width of 160.
		combo.setSize(combo.computeSize(columns * 8, SWT.DEFAULT));
	}

	void setVisibleItemCount(int count) {
		combo.setVisibleItemCount(count);
	}

	void setEnabled(boolean enabled) {
		label.setEnabled(enabled);
		combo.setEnabled(enabled);
	}

	/** Starts telling the change listeners about edits and selections. */
	void prepare() {
		// The lambda reads the list at event time, so listeners added after prepare are called as
		// well. A second prepare call would notify every listener twice.
		combo.addListener(SWT.Modify, event -> listeners.forEach(listener -> listener.changed(event)));
	}

	void addChangeListener(@NotNull FieldChangeListener listener) {
		listeners.add(listener);
	}

	void attach(@NotNull ButtonStyle style) {
	}
}

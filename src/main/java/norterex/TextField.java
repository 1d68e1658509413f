/*
 * Pairs an SWT label with a bordered single-line text input, which may sit in a different parent
 * than the label. It reads and writes the input's text, sizes the input to a column count using
 * the font's average character width, and enables or disables label and input together.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/** A label with a one-line text input. */
final class TextField implements EnablementTarget {
	@NotNull
	private final Label label;
	@NotNull
	private final Text text;

	TextField(@NotNull String label, @NotNull Composite labelParent, @NotNull Composite textParent) {
		this.label = new Label(labelParent, SWT.NONE);
		this.label.setText(label);
		text = new Text(textParent, SWT.BORDER | SWT.SINGLE);
	}

	@NotNull
	static TextField create(@NotNull String label, @NotNull Composite parent) {
		// Label and input share one parent here, so getControl returns the input itself.
		return new TextField(label, parent, parent);
	}

	@NotNull
	Label getLabel() {
		return label;
	}

	@NotNull
	Text getInput() {
		return text;
	}

	/** The input, or the box holding it with its buttons. */
	@NotNull
	Control getControl() {
		// Parents are compared by identity, so the input is returned only when it was created in
		// the very same composite as the label.
		return text.getParent() == label.getParent() ? text : text.getParent();
	}

	void setColumns(int columns) {
		// The GC is created only to read font metrics and is disposed in finally, so it is
		// released even if setting the layout data fails.
		GC gc = new GC(text);
		try {
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			// Example: 40 columns at an average width of 7.5 pixels give a width hint of 300, and
			// the cast truncates any fraction.
			data.widthHint = (int) (columns * gc.getFontMetrics().getAverageCharacterWidth());
			text.setLayoutData(data);
		} finally {
			gc.dispose();
		}
	}

	void setText(@NotNull String value) {
		text.setText(value);
	}

	@NotNull
	String getText() {
		return text.getText();
	}

	@Override
	public void setEnabled(boolean enabled) {
		label.setEnabled(enabled);
		text.setEnabled(enabled);
	}

	void attach(@NotNull ButtonStyle style) {
	}
}

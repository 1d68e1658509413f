/*
 * Creates a wrapping SWT Label in the parent with the given font and grid layout data that fills
 * the width, and returns it as a Control.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

/** A wrapped note; emphasis marks of its markdown text are dropped. */
final class NoteLabel {
	private NoteLabel() {
	}

	@NotNull
	static Control create(@NotNull String markdown, @NotNull Font font, int widthHint, @NotNull Composite parent, @NotNull NoteStyle style) {
		Label label = new Label(parent, SWT.WRAP);
		label.setFont(font);
		// Every '*' is removed, literal ones too, so "a * b" shows as "a  b"; other markdown marks
		// stay in the text.
		label.setText(markdown.replace("*", ""));
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		// The width hint gives the label a preferred width, so wrapped text does not ask for its
		// full single-line width.
		data.widthHint = widthHint;
		label.setLayoutData(data);
		return label;
	}
}

/*
 * Builds a two-column row holding a labelled text input and a push button. Pressing the button
 * opens the given chooser, seeded with the current trimmed text; when the chooser returns a path,
 * that path is written into the input. Callers read the entry back either as trimmed text or as a
 * parsed Path, and enable or disable both widgets together.
 */
package norterex;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A path input with a button that opens a file chooser. */
final class PathChooserField implements EnablementTarget {
	@NotNull
	private final Composite box;
	@NotNull
	private final TextField field;
	@NotNull
	private final Button browse;

	private PathChooserField(@NotNull String label, @NotNull FileChooserDialog chooser, @NotNull Composite parent) {
		box = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		// Zero margins so the nested composite adds no space around the input and the button.
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		box.setLayout(layout);
		field = new TextField(label, parent, box);
		// The input fills and grows horizontally while the button keeps its natural width.
		field.getInput().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		browse = new Button(box, SWT.PUSH);
		browse.setText("...");
		browse.addListener(SWT.Selection, event -> {
			// The chooser starts from the trimmed entry, or null when the entry is blank; a null
			// result leaves the existing text untouched.
			String path = chooser.open(box.getShell(), getText());
			if (path != null) {
				field.setText(path);
			}
		});
	}

	@NotNull
	static PathChooserField create(@NotNull String label, @NotNull FileChooserDialog chooser, @NotNull Context context, @NotNull Composite parent) {
		return new PathChooserField(label, chooser, parent);
	}

	@NotNull
	TextField getField() {
		return field;
	}

	@NotNull
	Composite getControl() {
		return box;
	}

	void setPath(@Nullable Path path) {
		// A null path clears the input.
		field.setText(path != null ? path.toString() : "");
	}

	/** The entered text, or null when there is none. */
	@Nullable
	String getText() {
		return StringUtil.trimToNull(field.getText());
	}

	/** The entered path, or null when there is none, it is no valid path, or it must exist and does not. */
	@Nullable
	Path resolvePath(boolean mustExist) {
		String text = getText();
		if (text == null) {
			return null;
		}
		try {
			Path path = Path.of(text);
			// Path.of rejects malformed text with InvalidPathException, which maps to null.
			// Existence is checked only when mustExist is set, so resolvePath(false) can return a
			// path to a file that does not exist.
			return !mustExist || path.toFile().exists() ? path : null;
		} catch (InvalidPathException e) {
			return null;
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		field.setEnabled(enabled);
		// Both widgets switch together, so the button cannot stay active while the input is
		// disabled.
		browse.setEnabled(enabled);
	}

	void attach(@NotNull ButtonStyle style) {
		style.apply(browse);
	}
}

/*
 * Sets up and opens an SWT open-file dialog with a title and an optional single filter. The dialog
 * starts at the caller's current value if there is one, otherwise at the initial path, otherwise
 * with no file name.
 */
package norterex;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An open-file dialog. */
final class FileChooserDialog {
	@Nullable
	private final FileFilter filter;
	@Nullable
	private final Path initialPath;
	@NotNull
	private final String title;

	private FileChooserDialog(@Nullable FileFilter filter, @Nullable Path initialPath, @NotNull String title) {
		this.filter = filter;
		this.initialPath = initialPath;
		this.title = title;
	}

	@NotNull
	static FileChooserDialog create(@Nullable FileFilter filter, @Nullable Path initialPath, @NotNull String title) {
		return new FileChooserDialog(filter, initialPath, title);
	}

	@Nullable
	String open(@NotNull Shell shell, @Nullable String current) {
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		dialog.setText(title);
		if (filter != null) {
			dialog.setFilterNames(new String[]{filter.description()});
			// One filter gives exactly one name entry and one extension entry.
			dialog.setFilterExtensions(new String[]{filter.patterns()});
		}
		String start = current != null ? current : initialPath != null ? initialPath.toString() : null;
		if (start != null) {
			dialog.setFileName(start);
		}
		// Blocks until the dialog closes; returns the chosen path, or null when the user cancels.
		return dialog.open();
	}
}

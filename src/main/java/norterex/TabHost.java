/*
 * Builds the main window for a repository: a shell titled with the repository's folder name,
 * filled by a top tab folder, with a menu bar and an initial size of 1200 by 800. The commit
 * revealer and the sessions loader start as no-ops, so callers can run them before real handlers
 * are assigned; repoTab starts null.
 */
package norterex;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TabHost {
	final Shell shell;
	final CTabFolder tabs;
	final Menu menuBar;
	@Nullable RepoTab repoTab;
	@NotNull Consumer<CommitId> commitRevealer = commit -> {
	};
	@NotNull Runnable sessionsLoader = () -> {
	};

	TabHost(@NotNull Display display, @NotNull Path repository) {
		shell = new Shell(display);
		shell.setText(repository.getFileName() + " - NorteRex");
		shell.setLayout(new FillLayout());
		tabs = new CTabFolder(shell, SWT.TOP | SWT.BORDER);
		menuBar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menuBar);
		shell.setSize(1200, 800);
	}

	@NotNull
	Context getContext() {
		// Each call wraps the shell in a new context.
		return new Context(shell);
	}
}

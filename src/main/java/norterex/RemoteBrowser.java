/*
 * Opens a window listing each configured git remote with its branch and tag refs. The window opens
 * at once with an empty tree. The git queries run on the scheduler, and the tree is filled back on
 * the UI thread.
 */
package norterex;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.NotNull;

final class RemoteBrowser {
	private RemoteBrowser() {
	}

	@NotNull
	static Shell open(@NotNull RepoLocation location, @NotNull NetworkService network, @NotNull CredentialStore credentials, @NotNull ProxySettings proxy,
	                  @NotNull RepoRegistry registry, @NotNull Scheduler scheduler, @NotNull UiContext uiContext) {
		final Shell shell = new Shell(uiContext.getShell(), SWT.SHELL_TRIM);
		shell.setText("Remotes of " + location);
		shell.setLayout(new FillLayout());
		final Tree tree = new Tree(shell, SWT.SINGLE);
		shell.setSize(500, 400);
		shell.open();
		scheduler.execute(() -> {
			final Map<String, List<String>> refs = listRemoteRefs(location);
			// SWT widgets may be touched only on the UI thread, so the collected map is applied
			// through EdtRunner.
			EdtRunner.runOnUi(() -> {
				for (Map.Entry<String, List<String>> remote : refs.entrySet()) {
					final TreeItem item = new TreeItem(tree, SWT.NONE);
					item.setText(remote.getKey());
					remote.getValue().forEach(ref -> new TreeItem(item, SWT.NONE).setText(ref));
					item.setExpanded(true);
				}
			}, tree);
		});
		return shell;
	}

	@NotNull
	static Map<String, List<String>> listRemoteRefs(@NotNull RepoLocation location) {
		// LinkedHashMap keeps remotes in the order git lists them, which is the order of the tree.
		final Map<String, List<String>> result = new LinkedHashMap<>();
		try {
			for (String remote : Git.lines(location.root(), "remote")) {
				try {
					// ls-remote prints a hash, a tab and the ref name; only the part after the
					// first tab is kept.
					result.put(remote, Git.lines(location.root(), "ls-remote", "--heads", "--tags", remote).stream().map(line -> line.substring(line.indexOf('\t') + 1)).toList());
				}
				catch (IOException ex) {
					// A failing remote shows its error message as its only child, and the
					// remaining remotes still load; String.valueOf turns a null message into the
					// text "null".
					result.put(remote, List.of(String.valueOf(ex.getMessage())));
				}
			}
		}
		catch (IOException ex) {
			// If the remote list itself cannot be read, one entry keyed by the location holds the
			// error.
			result.put(location.toString(), List.of(String.valueOf(ex.getMessage())));
		}
		return result;
	}
}

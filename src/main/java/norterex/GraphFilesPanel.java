/*
 * Shows the files changed by one commit in a two-column status-and-path table. Files are loaded
 * from git on a virtual thread, and the table is filled back on the UI thread. setCommit starts a
 * load, and the selection listeners run both when the user selects rows and after each load
 * finishes. The current selection feeds the copy-paths popup and the diff action.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class GraphFilesPanel {
	private final Table table;
	private final List<Runnable> selectionListeners = new ArrayList<>();
	private final List<ViewContribution> contributions = new ArrayList<>();
	private final Menu menu;
	private @Nullable RepoLocation location;
	private @Nullable RevisionItem commit;
	private List<GraphFilesSelection.FileEntry> files = List.of();
	/**
	 * Set to false by each setCommit, and set back to true only once that load has filled the
	 * table.
	 */
	private boolean loaded;

	GraphFilesPanel(@NotNull Composite area, @NotNull FeatureHost featureHost, @NotNull Theme theme) {
		table = Tables.create(area, SWT.MULTI, "", "File");
		table.getColumn(1).setWidth(400);
		menu = new Menu(table);
		table.setMenu(menu);
		table.addListener(SWT.Selection, e -> selectionListeners.forEach(Runnable::run));
	}

	void setMenu(@NotNull Popup popup) {
		popup.attach(menu, () -> {
			final Clipboard clipboard = new Clipboard(table.getDisplay());
			// Copies the selected paths, one per line.
			clipboard.setContents(new Object[]{String.join("\n", getSelection().getFiles().stream().map(GraphFilesSelection.FileEntry::path).toList())}, new Transfer[]{TextTransfer.getInstance()});
			clipboard.dispose();
		});
	}

	void setDiffAction(@NotNull DiffActionAdapter action, @NotNull Popup popup) {
		final Runnable perform = () -> {
			final GraphFilesSelection selection = getSelection();
			// Runs only with a location, a commit and at least one file. The commit is wrapped as
			// the single node of a graph selection, together with a new RefList.
			if (selection.location() != null && commit != null && !selection.getFiles().isEmpty()) {
				action.perform(new VcsInfo(selection.location(), new GraphSelection(List.of(new GraphNode(commit)), null, null), selection, new RefList()));
			}
		};
		popup.attach(menu, perform);
		// Double-clicking a row or pressing Enter runs the same diff action.
		table.addListener(SWT.DefaultSelection, e -> perform.run());
	}

	void setCommit(@Nullable RepoLocation location, @Nullable RevisionItem commit, boolean reload) {
		// Asking again for the same location and commit does nothing unless reload is set.
		if (!reload && Objects.equals(location, this.location) && Objects.equals(commit, this.commit)) {
			return;
		}
		this.location = location;
		this.commit = commit;
		loaded = false;
		// Loads off the UI thread; a git failure leaves the file list empty.
		Thread.ofVirtual().start(() -> {
			List<GraphFilesSelection.FileEntry> newFiles = List.of();
			if (location != null && commit != null) {
				try {
					newFiles = readFiles(location, commit.commitId());
				}
				catch (IOException ignored) {
				}
			}
			final List<GraphFilesSelection.FileEntry> loadedFiles = newFiles;
			EdtRunner.runOnUi(() -> {
				// Drops the result if the location or commit changed while it was loading, so a
				// slow older load cannot overwrite a newer one; nothing runs once the table is
				// disposed.
				if (Objects.equals(location, this.location) && Objects.equals(commit, this.commit)) {
					files = loadedFiles;
					Tables.setRows(table, files.stream().map(file -> new String[]{file.status(), file.path()}).toList());
					loaded = true;
					selectionListeners.forEach(Runnable::run);
				}
			}, table);
		});
	}

	@NotNull
	static List<GraphFilesSelection.FileEntry> readFiles(@NotNull RepoLocation location, @NotNull String commitId) throws IOException {
		// -z separates fields with NUL, --format= suppresses the commit header and -M detects
		// renames. Each entry is a status and a path, or, for renames and copies, a status, the
		// old path and the new path.
		final List<String> fields = Arrays.asList(Git.run(location.root(), "show", "-z", "-M", "--name-status", "--format=", commitId).split("\0"));
		final List<GraphFilesSelection.FileEntry> result = new ArrayList<>();
		// Example: R100, a.txt, b.txt, M, c.txt gives (b.txt, R) and (c.txt, M). An R or C status
		// steps over the old path, and only the status's first letter is kept.
		for (int i = 0; i + 1 < fields.size(); i += 2) {
			final String status = fields.get(i).strip();
			if (status.startsWith("R") || status.startsWith("C")) {
				i++;
			}
			result.add(new GraphFilesSelection.FileEntry(fields.get(i + 1), status.substring(0, 1)));
		}
		return result;
	}

	boolean isLoaded() {
		return loaded;
	}

	@NotNull
	GraphFilesSelection getSelection() {
		final int[] indices = table.getSelectionIndices();
		// With no row selected, the whole file list counts as selected.
		final List<GraphFilesSelection.FileEntry> selected = indices.length == 0 ? files : Arrays.stream(indices).mapToObj(files::get).toList();
		return new GraphFilesSelection(location, commit, selected);
	}

	void addSelectionListener(@NotNull Runnable listener) {
		selectionListeners.add(listener);
	}

	void addContribution(@NotNull ViewContribution contribution) {
		contributions.add(contribution);
	}

	void show() {
		table.setFocus();
	}

	@NotNull
	Control getView() {
		return table;
	}

	void dispose() {
		table.dispose();
	}
}

/*
 * Shows working tree status entries as rows of a multi-select SWT table with a context menu.
 * Status arrives through onDiffLoaded or reload, which runs WorkingTreeStatus.load; setStatus
 * replaces the rows, restores the selection and notifies change listeners. User selection is
 * forwarded to the diff helper. A double click or a menu item runs a registered action on the
 * selected entries and then reloads.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class WorkingTreePanel {
	private final Table table;
	private final Menu menu;
	private final DiffHelper diffHelper;
	private final List<Runnable> changeListeners = new ArrayList<>();
	private final List<ViewContribution> contributions = new ArrayList<>();
	private final List<DiffAction> actions = new ArrayList<>();
	private @Nullable MenuRegistry menuRegistry;
	private @Nullable RepoLocation location;
	private @Nullable WorkingTreeStatus status;

	WorkingTreePanel(@NotNull Composite area, @NotNull FeatureHost featureHost, @NotNull DiffHelper diffHelper, @NotNull WorkingTreeFilesState filesState,
	                 @NotNull Theme theme, @NotNull TimeDispatcher timeDispatcher) {
		this.diffHelper = diffHelper;
		table = Tables.create(area, SWT.MULTI, "State", "File");
		table.getColumn(1).setWidth(400);
		menu = new Menu(table);
		table.setMenu(menu);
		// Selection events pass the chosen entries to the diff helper once a location is known.
		// setStatus selects rows in code, which fires no such event, so it notifies listeners
		// itself.
		table.addListener(SWT.Selection, e -> {
			if (location != null) {
				diffHelper.select(location, getSelection().entries());
			}
			changeListeners.forEach(Runnable::run);
		});
		table.addListener(SWT.DefaultSelection, e -> {
			final List<WorkingTreeStatus.Entry> selected = getSelection().entries();
			// This runs only when exactly two actions were added: index 0 for an unstaged first
			// entry, 1 for a staged one, so actions must be added in that order.
			if (actions.size() == 2 && !selected.isEmpty()) {
				perform(actions.get(selected.getFirst().staged() ? 1 : 0));
			}
		});
	}

	/**
	 * Adds the action to the popup menu and records it in call order, which the double click
	 * handling relies on.
	 */
	void addActions(@NotNull DiffAction action, @NotNull Popup popup) {
		actions.add(action);
		popup.attach(menu, () -> perform(action));
	}

	private void perform(@NotNull DiffAction action) {
		final WorkingTreeSelection selection = getSelection();
		if (location != null && !selection.entries().isEmpty()) {
			// Wraps each selected entry as a file entry with its kind name, with an empty graph
			// selection and ref list, then reloads so the rows show the action's result.
			action.perform(new VcsInfo(location, GraphSelection.EMPTY, new GraphFilesSelection(location, null,
				selection.entries().stream().map(entry -> new GraphFilesSelection.FileEntry(entry.path(), entry.kind().name())).toList()), new RefList()));
			reload();
		}
	}

	void setMenuRegistry(@NotNull MenuRegistry menuRegistry) {
		this.menuRegistry = menuRegistry;
	}

	void setShowListener(@NotNull Runnable listener) {
		table.addListener(SWT.FocusIn, e -> listener.run());
	}

	/**
	 * Always keeps the location, but redraws only when a non-null status differs from the shown
	 * one. This keeps the selection and avoids needless listener calls.
	 */
	void onDiffLoaded(@NotNull RepoLocation location, @Nullable WorkingTreeStatus status, boolean fullyLoaded) {
		this.location = location;
		if (status != null && !status.equals(this.status)) {
			setStatus(status);
		}
	}

	/**
	 * Reruns git status for the current location; a failed load leaves the shown rows unchanged.
	 */
	void reload() {
		if (location == null) {
			return;
		}
		try {
			setStatus(WorkingTreeStatus.load(location));
		}
		catch (IOException ignored) {
		}
	}

	private void setStatus(@NotNull WorkingTreeStatus status) {
		// The selection must be read before the status is replaced, since getSelection maps table
		// indices through the old entry list.
		final List<WorkingTreeStatus.Entry> selected = getSelection().entries();
		this.status = status;
		this.location = status.getLocation();
		final List<WorkingTreeStatus.Entry> entries = status.getEntries();
		Tables.setRows(table, entries.stream().map(entry -> new String[]{label(entry), entry.path()}).toList());
		// Reselects entries that are still present, compared by path, kind and staged flag;
		// indexOf gives -1 for vanished ones, which are dropped. For example, a file staged in the
		// meantime becomes a new staged entry and is no longer selected.
		table.setSelection(selected.stream().mapToInt(entries::indexOf).filter(index -> index >= 0).toArray());
		changeListeners.forEach(Runnable::run);
	}

	@NotNull
	static String label(@NotNull WorkingTreeStatus.Entry entry) {
		// For example, a staged modified entry reads "modified (staged)" and an unstaged one reads
		// "modified".
		return entry.staged() ? entry.kind() + " (staged)" : entry.kind().name();
	}

	void activate() {
		reload();
		show();
	}

	void show() {
		table.setFocus();
	}

	@NotNull
	WorkingTreeSelection getSelection() {
		// With no status loaded, the result keeps the location, which may be null, and has no
		// entries.
		if (status == null) {
			return new WorkingTreeSelection(location, null, List.of());
		}
		final List<WorkingTreeStatus.Entry> entries = status.getEntries();
		// Indices past the end of the entry list are dropped instead of causing an out-of-range
		// lookup.
		return new WorkingTreeSelection(location, status, Arrays.stream(table.getSelectionIndices()).filter(i -> i < entries.size()).mapToObj(entries::get).toList());
	}

	void addChangeListener(@NotNull Runnable listener) {
		changeListeners.add(listener);
	}

	void addContribution(@NotNull ViewContribution contribution) {
		contributions.add(contribution);
	}

	@NotNull
	Control getView() {
		return table;
	}

	void dispose() {
		table.dispose();
	}
}

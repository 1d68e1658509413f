/*
 * Shows a ref's reflog in a two-column table and keeps the table's highlighted row in step with a
 * ReflogSelection model. update reads the reflog through git, refills the model and the rows, then
 * reapplies the selection. A click on the table works the other way: it sets the model's selected
 * entry and then runs the change listeners.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.jetbrains.annotations.NotNull;

class ReflogPanel {
	final Table table;
	final ReflogSelection selection = new ReflogSelection();
	final List<Runnable> changeListeners = new ArrayList<>();
	private final String ref;

	ReflogPanel(@NotNull Repositories repositories, @NotNull Theme theme, @NotNull Composite area) {
		this(area, "HEAD");
	}

	ReflogPanel(@NotNull Composite area, @NotNull String ref) {
		this.ref = ref;
		table = Tables.create(area, SWT.SINGLE, "Entry", "Message");
		table.getColumn(1).setWidth(300);
		// Model changes, including a selection cleared by setEntries, move the table highlight.
		selection.addListener(this::showSelection);
		table.addListener(SWT.Selection, e -> {
			final int index = table.getSelectionIndex();
			selection.setSelected(index >= 0 ? selection.getEntries().get(index) : null);
			changeListeners.forEach(Runnable::run);
		});
	}

	void update(@NotNull RepoSnapshot snapshot, boolean changed) {
		final RepoLocation location = snapshot.getLocation();
		// Nothing is reread unless the snapshot reports a change and has a location.
		if (!changed || location == null) {
			return;
		}
		selection.setEntries(read(location, ref));
		Tables.setRows(table, selection.getEntries().stream().map(entry -> new String[]{entry.selector(), entry.message()}).toList());
		showSelection();
	}

	@NotNull
	static List<ReflogSelection.Entry> read(@NotNull RepoLocation location, @NotNull String ref) {
		try {
			// -z ends each entry with NUL and %x1f separates the selector, commit hash and
			// subject, so messages that contain spaces or tabs split correctly.
			final String[] fields = Git.run(location.root(), "reflog", "show", "-z", "--format=%gd%x1f%H%x1f%gs", ref, "--").split("\0");
			final List<ReflogSelection.Entry> entries = new ArrayList<>();
			for (String record : fields) {
				// The limit of 3 keeps any further separator inside the message; records without
				// three parts, such as empty trailing text, are skipped.
				final String[] f = record.split("\u001f", 3);
				if (f.length == 3) {
					entries.add(new ReflogSelection.Entry(f[0].strip(), f[1], f[2]));
				}
			}
			return entries;
		}
		catch (IOException ex) {
			// A failing git call yields an empty reflog instead of an error.
			return List.of();
		}
	}

	private void showSelection() {
		// indexOf uses record equality, so an equal entry from a reread still finds its row.
		final int index = selection.getSelected() == null ? -1 : selection.getEntries().indexOf(selection.getSelected());
		if (index < 0) {
			table.deselectAll();
		}
		else {
			table.setSelection(index);
		}
	}

	@NotNull
	ReflogSelection getSelection() {
		return selection;
	}

	void addChangeListener(@NotNull Runnable listener) {
		changeListeners.add(listener);
	}

	@NotNull
	PanelState getPanelState() {
		return new PanelState("Reflog (" + selection.getEntries().size() + ")");
	}

	@NotNull
	Control getControl() {
		return table;
	}

	void dispose() {
		table.dispose();
	}
}

/*
 * Keeps a most-recently-visited list of commits and mirrors it in a single-selection SWT list.
 * Entries.add moves a commit to the front, caps the list and redraws the widget. A
 * default-selection event on the widget passes the commit at the same index to the opener, and
 * nothing happens before setOpener has been called. The index lookup works because refresh writes
 * the rows in the same order as the commits.
 */
package norterex;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class HistoryStore {
	static final int MAX_ENTRIES = 50;

	final class Entries {
		private final java.util.List<CommitRef> commits = new ArrayList<>();
		private @Nullable Consumer<CommitRef> opener;

		void add(@NotNull CommitRef commit) {
			// Removing the commit first, using equals, keeps a revisited commit to a single entry.
			// For example, visiting A, B and then A again gives the order A, B.
			commits.remove(commit);
			commits.addFirst(commit);
			// When a 51st entry arrives, the oldest one, at the end, is dropped.
			if (commits.size() > MAX_ENTRIES) {
				commits.removeLast();
			}
			refresh();
		}

		@NotNull
		java.util.List<CommitRef> getCommits() {
			// Returns an unmodifiable snapshot, so callers can't reorder the list that the widget
			// indexes.
			return java.util.List.copyOf(commits);
		}

		void setOpener(@NotNull Consumer<CommitRef> opener) {
			this.opener = opener;
		}
	}

	private final Entries entries = new Entries();
	private final List list;

	HistoryStore(@NotNull Composite area, @NotNull Prefs prefs, @NotNull UiContext uiContext) {
		list = new List(area, SWT.SINGLE | SWT.V_SCROLL);
		list.setToolTipText("Recently visited commits");
		list.addListener(SWT.DefaultSelection, e -> {
			final int index = list.getSelectionIndex();
			if (index >= 0 && entries.opener != null) {
				entries.opener.accept(entries.commits.get(index));
			}
		});
	}

	@NotNull
	Entries getEntries() {
		return entries;
	}

	@NotNull
	Control getView() {
		return list;
	}

	private void refresh() {
		if (!list.isDisposed()) {
			// Shows at most the first 10 characters of each id; shorter ids appear whole.
			list.setItems(entries.commits.stream().map(commit -> commit.getId().asString().substring(0, Math.min(10, commit.getId().asString().length()))).toArray(String[]::new));
		}
	}

	void dispose() {
		list.dispose();
	}
}

/*
 * Holds the currently selected refs and runs listeners only when a new list differs from the old
 * one.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RefList {
	private final List<RefInfo> selected = new ArrayList<>();
	private final List<Runnable> listeners = new ArrayList<>();

	@NotNull
	List<RefInfo> getSelected() {
		// Returns a copy, so callers cannot change the selection without notifying the listeners.
		return List.copyOf(selected);
	}

	void setSelected(@NotNull List<RefInfo> refs) {
		if (!selected.equals(refs)) {
			selected.clear();
			selected.addAll(refs);
			listeners.forEach(Runnable::run);
		}
	}

	void addListener(@NotNull Runnable listener) {
		listeners.add(listener);
	}

	@Nullable
	RevisionRef getRevision() {
		// A revision exists only when exactly one ref is selected; zero or several selected refs
		// give null.
		if (selected.size() != 1) {
			return null;
		}
		final RefInfo ref = selected.getFirst();
		return new RevisionRef(new RevisionItem(ref.commitId(), ref.getShortName()), ref);
	}
}

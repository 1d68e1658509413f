/*
 * Model of reflog entries and one selected entry. Listeners run only when the selected entry
 * actually changes.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ReflogSelection {
	record Entry(@NotNull String selector, @NotNull String commitId, @NotNull String message) {
	}

	private final List<Entry> entries = new ArrayList<>();
	private final List<Runnable> listeners = new ArrayList<>();
	private @Nullable Entry selected;

	@NotNull
	List<Entry> getEntries() {
		return List.copyOf(entries);
	}

	void setEntries(@NotNull List<Entry> entries) {
		this.entries.clear();
		this.entries.addAll(entries);
		// A selection that is absent from the new list is cleared, which notifies listeners; an
		// entry equal to the old one keeps the selection.
		if (!this.entries.contains(selected)) {
			setSelected(null);
		}
	}

	@Nullable
	Entry getSelected() {
		return selected;
	}

	void setSelected(@Nullable Entry entry) {
		if (!Objects.equals(selected, entry)) {
			selected = entry;
			listeners.forEach(Runnable::run);
		}
	}

	@Nullable
	Entry findByCommit(@NotNull String commitId) {
		// Returns the first entry in list order whose commit id matches, or null.
		return entries.stream().filter(entry -> entry.commitId().equals(commitId)).findFirst().orElse(null);
	}

	void addListener(@NotNull Runnable listener) {
		listeners.add(listener);
	}
}

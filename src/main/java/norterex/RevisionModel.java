/*
 * Passes a selected commit to the selector and then notifies each registered listener with the
 * same commit.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class RevisionModel {
	private final RepoCommitSelector selector;
	private final List<RevisionModelListener> listeners = new ArrayList<>();

	RevisionModel(@NotNull Scheduler scheduler, @NotNull RepoCommitSelector selector, @NotNull RepoCommitSelector historySelector, @NotNull HostNotifier notifier) {
		this.selector = selector;
	}

	void addListener(@NotNull RevisionModelListener listener) {
		listeners.add(listener);
	}

	void select(@NotNull CommitRef commit) {
		selector.select(commit);
		// The loop runs over a copy, so a listener can register or remove listeners during the
		// callback without a ConcurrentModificationException; listeners added this way are called
		// from the next select on.
		for (RevisionModelListener listener : List.copyOf(listeners)) {
			listener.revisionSelected(commit);
		}
	}

	void dispose() {
		// After dispose, select still reaches the selector but notifies no listeners.
		listeners.clear();
	}
}

/*
 * Keeps current and saved view selections, a focus range, a repository snapshot, a one-shot
 * pending mode and a fixed split layout. Capture methods rebuild the current state from live
 * lists, save copies it into the saved state, and restoreRefSelections fills empty lists from the
 * saved state, so save must run before a restore can bring selections back.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ViewStateStore {
	private ViewStateSnapshot current = ViewStateSnapshot.EMPTY;
	private ViewStateSnapshot saved = ViewStateSnapshot.EMPTY;
	private @Nullable LineRange range;
	private @Nullable RepoSnapshot snapshot;
	private @Nullable RepoMode pendingMode;
	/**
	 * The layout weights 22, 53 and 25 sum to 100, and getLayout hands out a copy, so callers
	 * cannot change them.
	 */
	private final int[] layout = {22, 53, 25};

	@Nullable
	LineRange getRange() {
		return range;
	}

	void applySnapshot(@NotNull RepoSnapshot snapshot, @Nullable LineRange focus) {
		this.snapshot = snapshot;
		this.range = focus;
	}

	void captureSelections(@NotNull GraphSelection graph, @NotNull RefList branches, @NotNull RefList remotes,
	                       @NotNull ReflogSelection stash, @NotNull ReflogSelection reflog) {
		current = new ViewStateSnapshot(graph, branches.getSelected(), remotes.getSelected(), stash.getSelected(), reflog.getSelected());
	}

	void captureRefSelections(@NotNull RefList branches, @NotNull RefList remotes, @NotNull ReflogSelection stash, @NotNull ReflogSelection reflog) {
		// Keeps the current graph selection and replaces only the reference selections.
		current = new ViewStateSnapshot(current.graph(), branches.getSelected(), remotes.getSelected(), stash.getSelected(), reflog.getSelected());
	}

	void restoreRefSelections(@NotNull RefList branches, @NotNull RefList remotes, @NotNull ReflogSelection stash, @NotNull ReflogSelection reflog) {
		// Only a list with nothing selected is refilled from the saved state; a list that already
		// has a selection keeps it.
		if (branches.getSelected().isEmpty()) {
			branches.setSelected(saved.branches());
		}
		if (remotes.getSelected().isEmpty()) {
			remotes.setSelected(saved.remotes());
		}
		if (stash.getSelected() == null) {
			stash.setSelected(saved.stash());
		}
		if (reflog.getSelected() == null) {
			reflog.setSelected(saved.reflog());
		}
		// Records the restored selections as current, so a later save keeps them.
		captureRefSelections(branches, remotes, stash, reflog);
	}

	@Nullable
	ReflogSelection.Entry getEntry(@NotNull ViewMode mode) {
		return mode == ViewMode.reflog ? current.reflog() : mode == ViewMode.stashes ? current.stash() : null;
	}

	void captureState(@NotNull GraphSelection graph, @NotNull RefList branches, @NotNull RefList remotes, @NotNull ReflogSelection stash, boolean viewStateChanged) {
		ReflogSelection.Entry stashState = stash.getSelected();
		// When the view state changed and exactly one graph node is selected, the stash entry
		// found for that node's commit replaces the stash list's own selection; the reflog entry
		// always stays as it was.
		if (viewStateChanged && graph.getNodes().size() == 1) {
			stashState = stash.findByCommit(graph.getNodes().getFirst().getItem().commitId());
		}
		current = new ViewStateSnapshot(graph, branches.getSelected(), remotes.getSelected(), stashState, current.reflog());
	}

	void save() {
		saved = current;
	}

	@NotNull
	ViewStateSnapshot getSnapshot() {
		// Returns the saved state, not the current one, so recent captures show here only after
		// save.
		return saved;
	}

	void setPendingMode(@Nullable RepoMode mode) {
		pendingMode = mode;
	}

	@Nullable
	RepoMode getPendingMode() {
		final RepoMode mode = pendingMode;
		// Reading clears the pending mode, so a second call returns null until the mode is set
		// again.
		pendingMode = null;
		return mode;
	}

	int @NotNull [] getLayout() {
		return layout.clone();
	}

	void dispose() {
		snapshot = null;
		// Both the current and the saved state go back to EMPTY, so a later restore has nothing to
		// refill from.
		current = saved = ViewStateSnapshot.EMPTY;
	}
}

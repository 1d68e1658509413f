/*
 * Deferred task that reveals a commit, possibly null and optionally across all branches. It does
 * nothing if the controller has been disposed by the time the task runs.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PendingReveal implements Runnable {
	private final RepoController controller;
	private final @Nullable CommitRef commit;
	private final boolean allBranches;

	PendingReveal(@NotNull RepoController controller, @Nullable CommitRef commit, boolean allBranches) {
		this.controller = controller;
		this.commit = commit;
		this.allBranches = allBranches;
	}

	@Override
	public void run() {
		if (!controller.disposed) {
			controller.revealCommit(commit, allBranches);
		}
	}
}

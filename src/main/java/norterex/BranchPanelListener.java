/*
 * When a branch is opened, wraps the ref's commit id in a commit reference and asks the repository
 * controller to reveal that commit, passing false.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class BranchPanelListener {
	private final RepoController controller;

	BranchPanelListener(@NotNull RepoController controller, @NotNull FeatureFactory features) {
		this.controller = controller;
	}

	void branchOpened(@NotNull RefInfo ref) {
		controller.revealCommit(new CommitRef(new CommitId(ref.commitId())), false);
	}
}

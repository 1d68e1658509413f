/*
 * Reacts to a selected revision by first revealing that commit through the controller and then
 * updating the mode controller.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class RevisionModelListener {
	private final RepoController controller;
	private final ModeController modeController;

	RevisionModelListener(@NotNull RepoController controller, @NotNull HostController hostController, @NotNull ModeController modeController, @NotNull RepoCommitSelector selector) {
		this.controller = controller;
		this.modeController = modeController;
	}

	void revisionSelected(@NotNull CommitRef commit) {
		controller.revealCommit(commit, true);
		modeController.update();
	}
}

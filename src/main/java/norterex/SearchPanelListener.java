/*
 * Forwards a commit chosen in the search panel to the controller, which reveals it with the flag
 * set to true.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class SearchPanelListener {
	private final RepoController controller;

	SearchPanelListener(@NotNull RepoController controller) {
		this.controller = controller;
	}

	void commitSelected(@NotNull CommitRef commit) {
		controller.revealCommit(commit, true);
	}
}

/*
 * When the search is cleared, tells the repository controller to reset its mode.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class SearchPanelCallback {
	private final RepoController controller;

	SearchPanelCallback(@NotNull RepoController controller) {
		this.controller = controller;
	}

	void searchCleared() {
		controller.resetMode();
	}
}

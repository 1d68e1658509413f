/*
 * Adapter from the timer to the controller: poll silently refreshes the selection unless the
 * controller is disposed, and getLocation returns the current repository location.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class PollTimerCallback {
	private final RepoController controller;

	PollTimerCallback(@NotNull RepoController controller) {
		this.controller = controller;
	}

	void poll() {
		if (!controller.disposed) {
			controller.updateSelection(false, Set.of(), ReloadMode.SILENT);
		}
	}

	@NotNull
	RepoLocation getLocation() {
		return controller.getRepoContext().getLocation();
	}
}

/*
 * Starts a clone on the controller with its loading flag set. On success it clears the flag and
 * toggles the controller's active state if its init kind still matches, then runs done and
 * refreshes the selection. On failure it only clears loading.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class CloneTask implements CloneRunner {
	private final RepoController controller;
	private final RepoInitKind kind;
	private final Runnable done;

	CloneTask(@NotNull RepoController controller, @NotNull RepoInitKind kind, @NotNull Runnable done, @NotNull RepoController owner) {
		this.controller = controller;
		this.kind = kind;
		this.done = done;
	}

	@Override
	public void clone(@NotNull String url) {
		controller.loading = true;
		controller.cloneRepo(new CloneState(url, () -> {
			controller.loading = false;
			if (controller.initType == kind) {
				controller.initType = null;
				controller.setActive(false);
				controller.setActive(true);
			}
			done.run();
			controller.refreshSelection();
		}, () -> controller.loading = false));
	}
}

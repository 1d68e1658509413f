/*
 * Forwards a changed repository context to the controller's consumer. Instead of calling the
 * consumer directly, it schedules the call through EdtRunner.runOnUi with the UI context's shell.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class HostNotifier {
	private final HostController hostController;
	private final UiContext uiContext;

	HostNotifier(@NotNull HostController hostController, @NotNull UiContext uiContext) {
		this.hostController = hostController;
		this.uiContext = uiContext;
	}

	void repoChanged(@NotNull RepoContext repoContext) {
		EdtRunner.runOnUi(() -> hostController.getRepoRefresher().accept(repoContext), uiContext.getShell());
	}
}

/*
 * Bundles the repository-context consumer, the UI context and the hosting accounts, and hands each
 * one out unchanged. HostNotifier reads the consumer from here when a repository changes.
 */
package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

final class HostController {
	private final Consumer<RepoContext> repoRefresher;
	private final UiContext uiContext;
	private final HostingAccounts hostingProviders;

	HostController(@NotNull Consumer<RepoContext> repoRefresher, @NotNull UiContext uiContext, @NotNull HostingAccounts hostingProviders) {
		this.repoRefresher = repoRefresher;
		this.uiContext = uiContext;
		this.hostingProviders = hostingProviders;
	}

	@NotNull
	Consumer<RepoContext> getRepoRefresher() {
		return repoRefresher;
	}

	@NotNull
	UiContext getUiContext() {
		return uiContext;
	}

	@NotNull
	HostingAccounts getHostingProviders() {
		return hostingProviders;
	}
}

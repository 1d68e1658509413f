// Stand-in for opening a ref or commit on its hosting service (web page): no hosting provider is configured, so nothing opens.
package norterex;

import org.jetbrains.annotations.NotNull;

final class HostingLinkOpener {
	private HostingLinkOpener() {
	}

	static boolean openRef(@NotNull RefInfo ref, @NotNull RepoLocation repository, @NotNull HostingAccounts providers, @NotNull VcsSetup setup,
	                       @NotNull com.syntevo.norterex.AppContext appContext, @NotNull UiContext uiContext) {
		return !providers.isEmpty();
	}

	static boolean openCommit(@NotNull CommitRef commit, @NotNull RepoLocation repository, @NotNull HostingAccounts providers, @NotNull VcsSetup setup,
	                          @NotNull com.syntevo.norterex.AppContext appContext, @NotNull UiContext uiContext) {
		return !providers.isEmpty();
	}
}

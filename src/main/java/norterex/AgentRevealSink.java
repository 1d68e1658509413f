/*
 * Passes reveal results to the UI thread of the host's shell. A revealed commit goes to the host's
 * commit revealer, and a failure shows an error dialog with the failure message as its details.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class AgentRevealSink implements ResultSink {
	private final @NotNull AgentsTab tab;
	private final @NotNull TabHost host;

	AgentRevealSink(@NotNull AgentsTab tab, @NotNull TabHost host) {
		this.tab = tab;
		this.host = host;
	}

	@Override
	public void revealed(@NotNull RepoHandle repo, @NotNull CommitId commit) {
		EdtRunner.runOnUi(() -> host.commitRevealer.accept(commit), host.shell);
	}

	@Override
	public void failed(@NotNull RepoHandle repo, @NotNull String message) {
		EdtRunner.runOnUi(() -> Dialogs.showError("sgAgentRevealCommit", "Agent", "Cannot reveal the commit.", message, false,
				new Context(host.shell)), host.shell);
	}
}

/*
 * Links a history entry list to the controller: opening an entry reveals that commit, and select
 * adds a commit to the list.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class RepoCommitSelector {
	private final HistoryStore.Entries entries;

	RepoCommitSelector(@NotNull RepoController controller, @NotNull HistoryStore.Entries entries) {
		this.entries = entries;
		entries.setOpener(commit -> controller.revealCommit(commit, true));
	}

	void select(@NotNull CommitRef commit) {
		entries.add(commit);
	}
}

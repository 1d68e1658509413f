/*
 * Receives the outcome of each commit lookup in a repository: either the resolved commit or a
 * failure message.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

interface ResultSink {
	void revealed(@NotNull RepoHandle repo, @NotNull CommitId commit);

	void failed(@NotNull RepoHandle repo, @NotNull String message);
}

/*
 * Picks the remote to use for a repository by listing its git remotes.
 */
package norterex;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class VcsSetup {
	private final RepoLocation location;

	VcsSetup(@NotNull RepoLocation location) {
		this.location = location;
	}

	@Nullable
	String getRemote() {
		try {
			final List<String> remotes = Git.lines(location.root(), "remote");
			// A remote named origin wins; otherwise the first listed remote is used, and the
			// result is null when there are none or the git call fails.
			return remotes.contains("origin") ? "origin" : remotes.isEmpty() ? null : remotes.getFirst();
		}
		catch (IOException e) {
			return null;
		}
	}
}

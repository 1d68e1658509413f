/*
 * Holds the current view mode, which starts as history, an optional commit filter and an optional
 * updated commit, with fields open to the package.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RepoView {
	@NotNull ViewMode mode = ViewMode.history;
	@Nullable CommitFilter filter;
	@Nullable CommitNode updatedCommit;

	@NotNull
	ViewMode getViewMode() {
		return mode;
	}

	@NotNull
	CommitFilter createFilter(@NotNull Set<CommitQuery> queries, boolean selection) {
		return new CommitFilter(queries);
	}

	@Nullable
	CommitFilter getFilter() {
		return filter;
	}

	@Nullable
	CommitNode getUpdatedCommit() {
		return updatedCommit;
	}
}

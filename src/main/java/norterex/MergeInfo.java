/*
 * Wraps selected commits with their repository and a flag telling whether the selection is a
 * merge.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

record MergeInfo(@NotNull List<CommitNode> commits, boolean isMerge, @NotNull Repository repository) {
	@NotNull
	static MergeInfo create(@NotNull List<CommitNode> commits, @Nullable Object base, @NotNull Repository repository) {
		// True only for a single commit with more than one parent; an empty list stops at the size
		// check before getFirst, and two commits or a root commit give false.
		return new MergeInfo(commits, commits.size() == 1 && commits.getFirst().parents.size() > 1, repository);
	}
}

/*
 * Record bundling commits, a focused node and related graph state; EMPTY holds an empty commit
 * list and null for every other component.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.Nullable;

record CommitState(List<CommitNode> commits, @Nullable CommitNode focused, @Nullable MergeInfo mergeInfo, @Nullable CommitSet commitSet, @Nullable RowFocus focus,
                   @Nullable PullRequest pullRequest, @Nullable GraphCaret caret, @Nullable RepoStatus status) {
	static final CommitState EMPTY = new CommitState(List.of(), null, null, null, null, null, null, null);
}

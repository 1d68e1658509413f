/*
 * Snapshot of a selection: an optional uncommitted entry, lists of branches, tags, commits and
 * stashes, and three flags.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.Nullable;

record SelectionSummary(@Nullable UncommittedRef uncommitted, List<?> localBranches, List<?> remoteBranches, List<?> tags, List<?> commits, List<?> stashes,
                        boolean hasRemoteTracking, boolean isBranched, boolean hasDestinationBranch) {
}

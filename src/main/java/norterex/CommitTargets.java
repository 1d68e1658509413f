/*
 * Holds the commits a target refers to; of() wraps one commit in an immutable list.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

record CommitTargets(@NotNull List<CommitId> commits) {
	@NotNull
	static CommitTargets of(@NotNull CommitId commit) {
		return new CommitTargets(List.of(commit));
	}
}

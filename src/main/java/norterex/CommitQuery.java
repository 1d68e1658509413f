/*
 * Query for one commit, or for the working tree when the id is null.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

record CommitQuery(@Nullable CommitId getCommitId) {
	@Override
	public String toString() {
		return getCommitId != null ? getCommitId.asString() : "<working tree>";
	}
}

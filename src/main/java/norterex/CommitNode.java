/*
 * One row of the commit graph: commit data fixed at construction, plus mutable refs and lane
 * fields that CommitGraph reads when painting.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CommitNode implements RowNode {
	final @NotNull CommitId id;
	final @NotNull List<CommitId> parents;
	final @NotNull String author;
	final @NotNull String email;
	final long time;
	final @NotNull String subject;
	final List<Ref> refs = new ArrayList<>();
	/**
	 * lane is the node's column; lanesBefore and lanesAfter hold, per column, the commit the line
	 * above or below the row leads to, with null for an empty column.
	 */
	int lane;
	CommitId[] lanesBefore;
	CommitId[] lanesAfter;

	CommitNode(@NotNull CommitId id, @NotNull List<CommitId> parents, @NotNull String author, @NotNull String email, long time, @NotNull String subject) {
		this.id = id;
		this.parents = parents;
		this.author = author;
		this.email = email;
		this.time = time;
		this.subject = subject;
	}

	@NotNull
	CommitId getCommitId() {
		return id;
	}

	@Nullable
	Object getPullRequestInfo() {
		return null;
	}

	@Nullable
	static CommitId idOf(@Nullable CommitNode node) {
		return node != null ? node.id : null;
	}

	@Override
	public String toString() {
		// Takes at most seven id characters, so a shorter id does not throw.
		return id.asString().substring(0, Math.min(7, id.asString().length())) + " " + subject;
	}
}

/*
 * Collects node ids into an insertion-ordered set, keeping the list order and dropping repeated
 * ids.
 */
package norterex;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class CommitIds {
	private CommitIds() {
	}

	@NotNull
	static Set<CommitId> of(@NotNull List<CommitNode> nodes) {
		final Set<CommitId> ids = new LinkedHashSet<>();
		for (CommitNode node : nodes) {
			ids.add(node.getCommitId());
		}
		return ids;
	}
}

/*
 * Insertion-ordered set of graph nodes that narrows a selection down to its members.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class CommitSet {
	private final @NotNull RefCatalog catalog;
	private final Set<CommitNode> nodes = new LinkedHashSet<>();

	CommitSet(@NotNull RefCatalog catalog) {
		this.catalog = catalog;
	}

	void add(@NotNull CommitNode node) {
		nodes.add(node);
	}

	void addAll(@NotNull Collection<CommitNode> nodes) {
		this.nodes.addAll(nodes);
	}

	@NotNull
	List<CommitNode> resolve(@NotNull List<CommitNode> selection, boolean includeRefs) {
		final List<CommitNode> resolved = new ArrayList<>();
		for (CommitNode node : selection) {
			if (nodes.contains(node)) {
				resolved.add(node);
			}
		}
		return resolved;
	}

	@NotNull
	Set<CommitId> getCommitIds() {
		// Ids come out in the order the nodes were added.
		return CommitIds.of(new ArrayList<>(nodes));
	}
}

/*
 * Immutable selection of graph nodes with an optional payload and snapshot; EMPTY has no nodes and
 * both values null. getNodes and getSelectedNodes return the same list, so every node counts as
 * selected.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

record GraphSelection(@NotNull List<GraphNode> nodes, @Nullable SelectionPayload payload, @Nullable RepoSnapshot snapshot) {
	static final GraphSelection EMPTY = new GraphSelection(List.of(), null, null);

	@NotNull
	List<GraphNode> getNodes() {
		return nodes;
	}

	@NotNull
	List<GraphNode> getSelectedNodes() {
		return nodes;
	}

	@Nullable
	SelectionPayload getPayload() {
		return payload;
	}

	@Nullable
	RepoSnapshot getSnapshot() {
		return snapshot;
	}
}

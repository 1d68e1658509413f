/*
 * Exposes the graph's column config, a list of row listeners that can be read while others add to
 * it, and the row count. The count is the current model's node count, or 0 when there is no model.
 */
package norterex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

final class GraphView {
	private final @NotNull CommitGraph graph;
	final List<RowListener> rowListeners = new CopyOnWriteArrayList<>();

	GraphView(@NotNull CommitGraph graph) {
		this.graph = graph;
	}

	@NotNull
	ColumnConfig getColumnModel() {
		return graph.columns;
	}

	void addRowListener(@NotNull RowListener listener) {
		rowListeners.add(listener);
	}

	int getRowCount() {
		final GraphModel model = graph.getModel();
		return model != null ? model.getNodes().size() : 0;
	}
}

/*
 * Tells a row filter listener how the graph changed: a null model resets the filter, and any other
 * model reports a change with the filter state's current active flag. The stored graph is not
 * used.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class GraphRowUpdater {
	private final @NotNull RowFilterListener listener;
	private final @NotNull FilterState state;
	private final @NotNull CommitGraph graph;

	GraphRowUpdater(@NotNull RowFilterListener listener, @NotNull FilterState state, @NotNull CommitGraph graph) {
		this.listener = listener;
		this.state = state;
		this.graph = graph;
	}

	void update(@Nullable GraphModel model) {
		if (model == null) {
			listener.filterReset();
		}
		else {
			listener.filterChanged(state.isActive());
		}
	}
}

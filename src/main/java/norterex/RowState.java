/*
 * Row listener that replaces both its focus and its caret with fresh values for each row reached;
 * it also keeps the graph it was built with.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class RowState implements RowListener {
	private final @NotNull CommitGraph graph;
	RowFocus focus;
	GraphCaret caret;

	RowState(@NotNull CommitGraph graph) {
		this.graph = graph;
	}

	@Override
	public void rowReached(Object source, int row) {
		focus = new RowFocus(row);
		caret = new GraphCaret(row);
	}
}

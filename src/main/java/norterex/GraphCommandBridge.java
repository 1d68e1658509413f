/*
 * Refreshes the graph panel's actions each time a command finishes, by calling updateActions on
 * the panel.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class GraphCommandBridge implements CommandBridge {
	private final GraphPanel graphPanel;

	GraphCommandBridge(@NotNull GraphPanel graphPanel) {
		this.graphPanel = graphPanel;
	}

	@Override
	public void commandFinished() {
		graphPanel.updateActions();
	}
}

/*
 * Passes the graph selection on to the files panel: a single selected node's item becomes the
 * commit shown, and any other count passes null. Only the files panel is kept from the constructor
 * arguments, and dispose does nothing.
 */
package norterex;

import java.util.List;

import com.syntevo.norterex.AppContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class StatusModel {
	private final GraphFilesPanel graphFilesPanel;

	StatusModel(@NotNull GraphFilesPanel graphFilesPanel, @NotNull SearchPanel searchPanel, @NotNull GraphFilesModel graphFilesModel,
	            @NotNull AppContext appContext, @NotNull HostNotifier notifier) {
		this.graphFilesPanel = graphFilesPanel;
	}

	void update(@NotNull List<GraphNode> nodes, @Nullable RepoLocation location, @Nullable ProjectInfo project, boolean reload) {
		// Zero or several selected nodes give null.
		final RevisionItem commit = nodes.size() == 1 ? nodes.getFirst().getItem() : null;
		graphFilesPanel.setCommit(location, commit, reload);
	}

	void dispose() {
	}
}

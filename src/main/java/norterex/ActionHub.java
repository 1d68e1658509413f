/*
 * Forwards two commands to the models it keeps. refresh asks the selection model for a silent
 * update with an empty list, and selectRevision hands a commit to the revision model.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

final class ActionHub {
	private final SelectionModel selectionModel;
	private final RevisionModel revisionModel;

	ActionHub(@NotNull SelectionModel selectionModel, @NotNull GraphPanel graphPanel, @NotNull RevisionModel revisionModel, @NotNull com.syntevo.norterex.AppContext appContext,
	          @NotNull ViewStateStore viewStateStore, @NotNull HostNotifier notifier, @NotNull HistoryStore historyStore, @NotNull ViewState viewState, @NotNull ActionRegistry registry) {
		this.selectionModel = selectionModel;
		this.revisionModel = revisionModel;
	}

	void refresh() {
		selectionModel.update(true, List.of(), ReloadMode.SILENT);
	}

	void selectRevision(@NotNull CommitRef commit) {
		revisionModel.select(commit);
	}
}

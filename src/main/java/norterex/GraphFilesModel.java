/*
 * Commit-details model for the graph's file list. It passes every constructor argument to
 * CommitDetails and shows a selection by handing show its location and commit id. A selection
 * without a commit shows the location with an empty id list. The attached panel is stored but not
 * read here.
 */
package norterex;

import java.text.DateFormat;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class GraphFilesModel extends CommitDetails {
	private @Nullable GraphFilesPanel panel;

	GraphFilesModel(@NotNull DateFormat dateFormat, @NotNull TaskContext taskContext, @NotNull Avatars avatars, @NotNull UserSettings userSettings,
	                @NotNull RevisionModel revisionModel, @NotNull UiContext uiContext, @NotNull AuthorFormat authorFormat, @NotNull CommitFormatter formatter,
	                @NotNull CommitPreferences preferences, @NotNull StatusRefresher refresher, @NotNull Repositories repositories, @NotNull ViewOptions options,
	                @NotNull RepoRegistry registry, @NotNull Composite area) {
		super(dateFormat, taskContext, avatars, userSettings, revisionModel, uiContext, authorFormat, formatter, preferences, refresher, repositories, options, registry, area);
	}

	void attach(@NotNull GraphFilesPanel panel) {
		this.panel = panel;
	}

	void setSelection(@NotNull GraphFilesSelection selection) {
		show(selection.location(), selection.commit() != null ? List.of(selection.commit().commitId()) : List.of());
	}
}

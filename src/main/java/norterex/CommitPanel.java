/*
 * Commit details panel for the working tree: setSelection shows the details of HEAD for the
 * selection's location, or leaves the panel unchanged when that location is null. attach and
 * setMenuRegistry only store their arguments.
 */
package norterex;

import java.text.DateFormat;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CommitPanel extends CommitDetails {
	private @Nullable WorkingTreePanel wtPanel;
	private @Nullable MenuRegistry menuRegistry;

	CommitPanel(@NotNull DateFormat dateFormat, @NotNull TaskContext taskContext, @NotNull Avatars avatars, @NotNull UserSettings userSettings,
	            @NotNull RevisionModel revisionModel, @NotNull UiContext uiContext, @NotNull AuthorFormat authorFormat, @NotNull CommitFormatter formatter,
	            @NotNull CommitPreferences preferences, @NotNull StatusRefresher refresher, @NotNull Repositories repositories, @NotNull ViewOptions options,
	            @NotNull RepoRegistry registry, @NotNull Composite area) {
		super(dateFormat, taskContext, avatars, userSettings, revisionModel, uiContext, authorFormat, formatter, preferences, refresher, repositories, options, registry, area);
	}

	void attach(@NotNull WorkingTreePanel wtPanel) {
		this.wtPanel = wtPanel;
	}

	void setMenuRegistry(@NotNull MenuRegistry menuRegistry) {
		this.menuRegistry = menuRegistry;
	}

	void setSelection(@NotNull WorkingTreeSelection selection) {
		// HEAD is passed as the id and resolved by git when show runs, so findIndex matches only
		// the key HEAD.
		show(selection.location(), List.of("HEAD"));
	}
}

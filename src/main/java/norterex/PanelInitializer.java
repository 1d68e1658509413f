package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

// What a comparison panel is set up with: the task that built it, the repository and where it is shown.
final class PanelInitializer {
	final CommitComparisonTask launcher;
	final ComparisonPanel panel;
	final RepoHandle repo;
	final RepoSettings settings;
	final ProjectContext project;
	final Consumer<ComparisonPanel> notifier;
	final Theme theme;

	/**
	 * Stores the references as given; nothing is copied or checked.
	 */
	PanelInitializer(@NotNull CommitComparisonTask launcher, @NotNull ComparisonPanel panel, @NotNull RepoHandle repo,
	                 @NotNull RepoSettings settings, @NotNull ProjectContext project, @NotNull Consumer<ComparisonPanel> notifier,
	                 @NotNull Theme theme) {
		this.launcher = launcher;
		this.panel = panel;
		this.repo = repo;
		this.settings = settings;
		this.project = project;
		this.notifier = notifier;
		this.theme = theme;
	}
}

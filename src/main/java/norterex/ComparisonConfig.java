package norterex;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// What a commit comparison compares: the selected commits of a repository (and lines of them, if chosen), with
// where it is shown.
final class ComparisonConfig {
	final RepoHandle repo;
	/**
	 * When null, the task works out the selected lines itself.
	 */
	@Nullable
	final Collection selection;
	/**
	 * One commit gives a single comparison, two give a pair plus a multi one, any other count only
	 * a multi one.
	 */
	final List<CommitRef> commits;
	final Scope scope;
	@Nullable
	final CommitGraph graph;
	final Consumer<ComparisonPanel> notifier;
	final RepoSettings settings;
	final ProjectContext project;
	final Theme theme;

	ComparisonConfig(@NotNull RepoHandle repo, @Nullable Collection selection, @NotNull List<CommitRef> commits,
	              @NotNull Scope scope, @Nullable CommitGraph graph, @NotNull Consumer<ComparisonPanel> notifier,
	              @NotNull RepoSettings settings, @NotNull ProjectContext project, @NotNull Theme theme) {
		this.repo = repo;
		this.selection = selection;
		this.commits = commits;
		this.scope = scope;
		this.graph = graph;
		this.notifier = notifier;
		this.settings = settings;
		this.project = project;
		this.theme = theme;
	}
}

package norterex;

import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// The commit comparison's panel: the comparison models of the selected commits (one, two or more), the selected
// lines and the commits the access filter allows; once set up, it goes to the notifier's host.
final class ComparisonPanel {
	final Scope scope;
	@Nullable
	final CommitGraph graph;
	final Set selectedLines;
	/**
	 * Which of single, pair and multi are set depends on how many commits were compared.
	 */
	@Nullable
	final SingleComparison single;
	@Nullable
	final PairComparison pair;
	@Nullable
	final MultiComparison multi;
	final Set<CommitId> commits;
	final Consumer<ComparisonPanel> notifier;
	final Context context;
	/**
	 * Null until init() runs.
	 */
	@Nullable
	PanelInitializer initializer;

	ComparisonPanel(@NotNull Scope scope, @Nullable CommitGraph graph, @NotNull Set selectedLines,
	                @Nullable SingleComparison single, @Nullable PairComparison pair, @Nullable MultiComparison multi,
	                @NotNull Set<CommitId> commits, @NotNull Consumer<ComparisonPanel> notifier, @NotNull Context context) {
		this.scope = scope;
		this.graph = graph;
		this.selectedLines = selectedLines;
		this.single = single;
		this.pair = pair;
		this.multi = multi;
		this.commits = commits;
		this.notifier = notifier;
		this.context = context;
	}

	void init(@NotNull PanelInitializer initializer) {
		// Set before the notifier is called, so whoever receives the panel already sees its
		// initializer.
		this.initializer = initializer;
		initializer.notifier.accept(this);
	}
}

/*
 * Gathers comparison inputs for the configured commits inside a client environment, then returns a
 * continuation that builds and initializes a ComparisonPanel from them. Selected lines, comparison
 * models and the access-filtered commit ids are all computed before the try block closes the
 * environment, so the continuation uses only values gathered up front.
 */
package norterex;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class CommitComparisonTask implements ComparisonTask {

    CommitComparisonTask(final ComparisonConfig config) {
        this.config = config;
    }

    @Override
    @NotNull
    public Continuation run(
            @NotNull final ClientFactory factory,
            @NotNull final ProjectContext ctx,
            @NotNull final CancelToken token,
            @NotNull final Context outerContext) throws DiffException {
        // Holders let the models chosen inside the try block reach the continuation; only the ones
        // matching the commit count are set.
        final var singleRef = new ErrorHolder();
        final var pairRef = new ErrorHolder();
        final var multiRef = new ErrorHolder();
        final Set<CommitId> commitKeys = new HashSet<>();
        final Set selectedLines;

        try (final var env = factory.createClientEnvironment(config.repo)) {
            final var store = env.getRepoStores().getContentStore();

            // Resolve selected lines before building comparison models
            if (config.selection != null) {
                selectedLines = new HashSet<>(config.selection);
            } else if (config.commits.size() == 1) {
                // With no explicit selection, a single commit supplies its own ids, while two or
                // more commits leave the set empty.
                selectedLines = HashInput.idsOf(config.commits.getFirst(), false, store);
            } else {
                selectedLines = Set.of();
            }

            // One commit gives a SingleComparison, two give both a PairComparison and a
            // MultiComparison, and any other count, including zero, gives only a MultiComparison.
            if (config.commits.size() == 1) {
                singleRef.set(new SingleComparison(config.commits.getFirst(), config.selection));
            } else if (config.commits.size() == 2) {
                pairRef.set(PairComparison.of(config.commits.get(0), config.commits.get(1), store));
                multiRef.set(new MultiComparison(config.commits));
            } else {
                multiRef.set(new MultiComparison(config.commits));
            }

            // Keep only the commits the access filter allows
            final var accessFilter = AccessFilter.of(
                    store, Set.of(Scope.DEFAULT));

            for (final CommitRef commit : config.commits) {
                final var commitId = commit.getId();
                if (accessFilter.allows(Scope.DEFAULT, commitId)) {
                    commitKeys.add(commitId);
                }
            }
        }

        // Config values are copied into locals for the continuation to capture.
        final var scope = config.scope;
        final var graph = config.graph;
        final var notifier = config.notifier;
        final var repo = config.repo;
        final var settings = config.settings;
        final var project = config.project;
        final var theme = config.theme;
        return innerContext -> {
            final var panel = new ComparisonPanel(
                    scope, graph, selectedLines,
                    (SingleComparison) singleRef.get(), (PairComparison) pairRef.get(), (MultiComparison) multiRef.get(),
                    commitKeys, notifier, innerContext);

            panel.init(new PanelInitializer(
                    this, panel, repo, settings, project, notifier,
                    theme));
        };
    }

    final ComparisonConfig config;

}

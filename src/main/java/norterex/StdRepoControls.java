/*
 * Builds the commit graph pane of a repository view and keeps it in step with repository loads.
 * The constructor creates the graph, branch toggle, filter panel, toolbar colorizers and progress
 * area, lays them out and registers listeners on preferences, notes, the ref selector and the
 * repository store. User actions such as the toggle, filter changes, anchor changes and reveals
 * call refreshView, which turns the view mode, selectedFilter and revealCommit into a LogQuery and
 * asks repoStore to load it. Loaded statuses reach updateState through RepoReloadListener, which
 * sets anchors, picks renderer settings in graphParams and calls loadGraph.
 */
package norterex;

import com.syntevo.q.core.prop.IntProperty;
import com.syntevo.norterex.AppServices;
import com.syntevo.norterex.ColorKeys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class StdRepoControls {
    /**
     * One static property object serves every instance; its key, default and description are
     * declared in GraphTruncateTagsLimitProp.
     */
    static final IntProperty TRUNCATE_TAGS_PROP = new GraphTruncateTagsLimitProp();

    /**
     * Translated once when the class loads and reused for every loading placeholder.
     */
    private static final String loadingText = Texts.translate("Loading");

    private static final Logger log = LoggerFactory.getLogger("norterex.stdRepoControls");

    @NotNull
    private final RepoStore repoStore;
    @NotNull
    private final RefSelector refSelector;
    @NotNull
    private final RepoView repoView;
    @NotNull
    final RepoSettings settings;
    final CommitGraph graph;
    /**
     * progressPanel and graphFilterPanel are package-private because RepoReloadListener and
     * GraphHistoryListener reach them directly.
     */
    final ProgressPanel progressPanel;
    final GraphFilterPanel graphFilterPanel;
    private final RowState rowState;
    private final ChoiceCombo branchToggle;
    private final AnchorSetter anchorSetter;
    private final GraphRendererFactory graphFactory;
    private final Composite container;
    private final NoteStore noteStore;
    private final GraphSettings graphSettings;
    private final Toolbar toolbar;
    private final DelayedSwitch progressSwitch;
    private final HeadColorizer headColorizer;
    private final LaneColorizer laneColorizer;
    private final StashColorizer stashColorizer;
    private final GraphRowUpdater graphRowUpdater;
    private final GraphDataSource dataSource;
    private final RefCatalog refCatalog;
    private final SettingsListener settingsListener;
    private final FilterHandle filterHandle;
    private final Runnable noteChangeListener;
    private final OverlapLoader overlapLoader;
    private final PreferenceStore prefs;
    private final FilterState filterState;
    private final Resources resources;

    /**
     * Driven by the branch toggle: true when index 1 (current branch only) is chosen, which
     * narrows history queries to HEAD plus anchor refs.
     */
    private boolean headOnly;
    /**
     * Filter carried into each LogQuery; null means none. Reveals, graph change events,
     * filter-state changes and applySelectionFilter replace it, and refreshView may leave it out
     * in refs mode.
     */
    @Nullable
    private CommitFilter selectedFilter;

    /**
     * Parameters which have been used for the current graph, so that they can be restored on the next reload.
     */
    GraphParams graphParams;
    /**
     * Status last passed to updateState; null before the first load and after dispose. loadGraph
     * and the row drawer factory read it.
     */
    RepoStatus repoStatus;
    /**
     * Written by RepoReloadListener on the UI thread; together with refreshPending it switches the
     * progress indicator on.
     */
    boolean reloadPending;
    /**
     * refreshPending and refName come from setRevealState; refName is the text shown in the
     * progress panel.
     */
    private boolean refreshPending;
    @Nullable
    private String refName;

    /**
     * Commit the next query must reveal; while non-null, refreshView builds a revealing query and
     * forces a reload. Only resetReveal clears it.
     */
    @Nullable
    private CommitId revealCommit;

    /**
     * Wiring order follows what each part reads: the graph control is created inside the toolbar's
     * scroll body, so the toolbar comes first; the column model, filter handle and anchor setter
     * are taken from the graph after its control exists; the walker needs the graph's selection
     * provider. The repository store listener is registered last, after every field that
     * RepoReloadListener and updateState touch has been assigned.
     */
    public StdRepoControls(@NotNull RepoStore repoStore, @NotNull RepoPaneHost container, @NotNull BlobService blobService, @NotNull RefSelector refSelector, @NotNull RepoView repoView, @NotNull AppServices env, @NotNull RepoSettings settings, @NotNull Resources resources, @Nullable NoteListener noteListener, Context context) {
        this.repoStore = repoStore;
        this.refSelector = refSelector;
        this.repoView = repoView;
        this.refCatalog = env.getRefCatalog();
        this.resources = resources;
        this.settings = settings;
        this.dataSource = new GraphDataSource(resources);
        // Read once here, so the default renderer factory keeps this stash setting for the pane's
        // lifetime.
        final boolean showStashes = env.getConfiguration().graphOptions().isShowStashes();
        // Default renderer factory: a ref named under refs/pulls/ gets pull request colours when
        // the store's current status finds a matching pull request; other refs, or a pull ref with
        // no match, fall back to RefLabelColors.forRef.
        this.graphFactory = ((model, deferred) -> GraphRenderers.create(new RefLabelProvider(model, this.dataSource, resources, (ref, style) -> {
            final LabelColors colors;
            if (ref.getName().startsWith("refs/pulls/")) {
                colors = Nullables.map(repoStore.getStatus().getPullRequests().findByRef(ref), pr -> PullRequestLabels.colors(pr, style));
            }
            else {
                colors = null;
            }
            return (colors != null) ? colors : RefLabelColors.forRef(ref, style);
        }), model, showStashes, resources));
        final CommitSource commitSource = env.getCommitSource();
        final RowDrawers rowDrawers = RowDrawers.create(false);
        this.graphSettings = env.getSettingsStore().graphSettings();
        // Starts from the view mode and the showTags graph setting, which defaults to true when
        // unset.
        this.graphParams = GraphParams.initial(repoView.getViewMode(), graphFactory, graphSettings.getBoolean("std.graph.history.showTags", true));
        // The calculator is fetched through a supplier, failures go to GraphOverlapErrorListener,
        // and the loader is given a check for whether the container composite is disposed.
        this.overlapLoader = new OverlapLoader(() -> env.getOverlapCalculator(true, context), new GraphOverlapErrorListener(this, context), () -> container.getComposite().isDisposed(), env.getExecutor());
        final LogColumns logColumns = new LogColumns(env.getColumnConfig(), "log.git", this.graphSettings, commitSource);
        this.container = container.getComposite();
        // Row drawer factory: a row whose node is a RefNode with a ref matching a pull request in
        // repoStatus gets a PullRequestRowDrawer; any other row uses the shared rowDrawers. It
        // reads repoStatus, so it relies on updateState having run.
        this.graph = new CommitGraph(false, env.getColumnConfig(), GraphKind.standard, this.dataSource, this.graphFactory, SelectionPolicy.standard, (row, config, menu, callback) -> {
            final PullRequests pulls = this.repoStatus.getPullRequests();
            final PullRequest pull = Nullables.ofType(row.getNode(), RefNode.class).map(refNode -> refNode.getRef()).map(ref -> pulls.findByRef(ref)).orNull();
            if (pull != null) {
                return new PullRequestRowDrawer(pull, Preconditions.checkNotNull(row.getNode()), config, menu, callback);
            }
            else {
                return rowDrawers.createDrawer(row, config, menu, callback);
            }
        }, false, false, logColumns, this.overlapLoader, change -> {
            // A graph change narrows the view to the changed commits: selectedFilter becomes a
            // filter of their ids and the view reloads as a repository change.
            this.selectedFilter = this.repoView.createFilter(change.getCommitIds().stream().map(CommitQuery::new).collect(Collectors.toSet()), true);
            this.refreshView(true);
        }, null, noteListener);
        GraphTooltips.install(this.graph);
        (this.branchToggle = new ChoiceCombo(this.container, "All my branches", "Only current branch (HEAD)")).select(this.headOnly ? 1 : 0);
        this.branchToggle.addListener(SWT.Selection, e -> {
            this.headOnly = (this.branchToggle.getSelectionIndex() == 1);
            // A pending reveal would pin the next query to that commit, so it is dropped before
            // the scope changes.
            this.resetReveal();
            this.refreshView(false);
        });
        final BranchTree branchTree = env.getRefCatalog().getBranchTree();
        (this.filterState = new FilterState(branchTree, true)).setListener(applyFilter -> {
            if (this.selectedFilter != null) {
                if (applyFilter) {
                    final Set<CommitId> selectedCommits = CommitIds.of(this.graph.getSelectedNodes());
                    if (selectedCommits.size() == 1) {
                        this.revealCommit(selectedCommits.iterator().next(), false);
                        return;
                    }
                }
                this.selectedFilter = this.repoView.createFilter(Collections.emptySet(), false);
            }
            this.refreshView(true);
        });
        // The toolbar's refresh callback redraws the graph only; it does not run a new query.
        this.toolbar = new Toolbar(this.container, () -> this.refreshGraph());
        final ScrollArea scrollRoot = ScrollArea.wrap(this.toolbar.getBody());
        this.graph.createControl(scrollRoot.content());
        this.graph.setLoadingText(StdRepoControls.loadingText);
        final AnchorCounts anchorCounts = new AnchorCounts();
        anchorCounts.setColumnModel(this.graph.getRowView().getColumnModel());
        this.filterHandle = this.graph.createFilterHandle(anchorCounts);
        // Anchor changes rerun the current query without forcing a repository reload.
        this.anchorSetter = this.graph.createAnchorSetter(anchorCounts, () -> {
            this.refreshView(false);
        });
        // Every reported row is checked against the load-more threshold in maybeLoadMore.
        this.graph.getRowView().addRowListener((source, row) -> this.maybeLoadMore(row));
        this.graphFilterPanel = new GraphFilterPanel(this.filterState, this.graph, branchTree, this.container);
        // The items returned by toolbar.add are kept in fields for later status updates and colour
        // changes.
        this.graphRowUpdater = this.toolbar.add(new GraphRowUpdater(new GraphHistoryListener(this), this.filterState, this.graph));
        this.headColorizer = this.toolbar.add(new HeadColorizer());
        this.laneColorizer = this.toolbar.add(new LaneColorizer());
        this.stashColorizer = this.toolbar.add(new StashColorizer());
        final Control graphBox = this.toolbar.createControl(scrollRoot, true);
        final SwitchPanel anchorBar = new SwitchPanel(this.container);
        final ButtonBar commitActionBar = new ButtonBar(anchorBar, false, true, false);
        commitActionBar.addMenuButton(Icons.options(), "Options", menu -> {
            logColumns.fillMenu(menu);
            if (this.repoView.getViewMode() == ViewMode.history) {
                menu.addSeparator();
                menu.add(new GraphOptionsAction(this, this.graphSettings));
            }
        });
        this.progressPanel = new ProgressPanel(Icons.progress(), anchorBar);
        // Header row: branch toggle at the left, filter panel centred and filling the middle,
        // anchor bar at the right, with graphBox as the main content.
        container.layout((LayoutBuilder builder) -> {
            final int row = builder.getRow();
            builder.add(this.branchToggle, row, builder.defaultSpan(), Align.FILL, Align.BEGIN);
            builder.beginCenter();
            builder.add(this.graphFilterPanel.getControl(), row, builder.fillSpan(), Align.CENTER, Align.FILL);
            builder.beginRight();
            builder.add(anchorBar, row, builder.defaultSpan(), Align.CENTER, Align.FILL);
        }, graphBox);
        // The callback swaps the anchor bar: a non-null value shows the progress panel with that
        // value, null restores the commit action bar.
        this.progressSwitch = new DelayedSwitch(container.getComposite(), 1000L, since -> {
            if (since != null) {
                this.progressPanel.setProgress(since);
                anchorBar.show(this.progressPanel.getControl());
            }
            else {
                anchorBar.show(commitActionBar);
            }
        });
        // Set after the graph exists because createGraphWalker reads the graph's selection
        // provider; RowState then tracks the focus and caret that getCommitState reads.
        this.graph.setWalker(this.createGraphWalker(blobService, env));
        this.rowState = new RowState(this.graph);
        this.graph.getRowView().addRowListener(this.rowState);
        // Any change of selected refs reruns the query without forcing.
        this.refSelector.addListener(given -> this.refreshView(false));
        // A preference change forces a silent store reload with an empty list argument.
        this.settingsListener = changed -> repoStore.reload(true, Collections.emptyList(), ReloadMode.SILENT);
        // Note changes only redraw the graph, routed through EdtRunner so the redraw runs on the
        // UI thread.
        this.noteChangeListener = () -> EdtRunner.runOnUi(() -> {
            this.graph.redraw();
        });
        (this.prefs = env.getPreferences()).addListener("settings.preferences", this.settingsListener);
        (this.noteStore = env.getNoteStore()).addListener(this.noteChangeListener);
        this.repoStore.addListener(new RepoReloadListener(this));
    }

    /**
     * Unregisters the preference and note listeners before disposing the graph, toolbar and
     * container, then drops repoStatus so hasHead returns false afterwards.
     */
    public void dispose() {
        this.prefs.removeListener(this.settingsListener);
        this.noteStore.removeListener(this.noteChangeListener);
        this.graph.dispose();
        this.toolbar.dispose();
        this.container.dispose();
        this.repoStatus = null;
    }

    public Control getControl() {
        return this.container;
    }

    /**
     * Snapshot of the selection, taken from the store's current status rather than repoStatus;
     * EMPTY when that status has no repository.
     */
    public CommitState getCommitState() {
        final RepoStatus status = this.repoStore.getStatus();
        final Repository repo = status.getRepository();
        if (repo == null) {
            return CommitState.EMPTY;
        }
        final List<CommitNode> commits = this.graph.getSelectedNodes();
        RowFocus focus = this.rowState.focus;
        GraphCaret caret = this.rowState.caret;
        final CommitSet commitSet = new CommitSet(this.refCatalog);
        final List<PullRequest> pullRequests = new ArrayList<>();
        // Each selected node joins commitSet and contributes its pull request, if it has one.
        for (CommitNode node : commits) {
            final PullRequestInfo pr = (PullRequestInfo) node.getPullRequestInfo();
            if (pr != null) {
                pullRequests.add(pr.getPullRequest());
            }
            commitSet.add(node);
        }
        // All ref nodes of the graph model are added too; checkNotNull rejects a status without a
        // graph model.
        commitSet.addAll(Preconditions.checkNotNull(status.getGraphModel()).getRefNodes());
        final MergeInfo merges = MergeInfo.create(commitSet.resolve(commits, false), null, repo);
        PullRequest currentPr;
        // A current pull request exists only when exactly one selected node carries one, and then
        // the row focus is dropped; with none or two, currentPr is null and focus is kept. For
        // example three selected commits, one of them carrying a pull request, yield that pull
        // request.
        if (pullRequests.size() == 1) {
            currentPr = pullRequests.getFirst();
            focus = null;
        }
        else {
            currentPr = null;
        }
        return new CommitState(commits, this.graph.getFocusedNode(), merges, commitSet, focus, currentPr, caret, status);
    }

    public void addGraphListener(Runnable listener) {
        this.graph.addChangeListener(() -> listener.run());
    }

    /**
     * Each selection event reaches at most one consumer, by priority ref, then stash, then commit;
     * an event with all three nodes null is ignored. Ref events pass the Ref, the others the node
     * itself.
     */
    public void dispatchSelection(Consumer refListener, Consumer commitListener, Consumer stashListener) {
        this.graph.addSelectionListener((commitNode, refNode, treeNode, stashNode) -> {
            if (refNode != null) {
                refListener.accept(refNode.getRef());
            }
            else if (stashNode != null) {
                stashListener.accept(stashNode);
            }
            else if (commitNode != null) {
                commitListener.accept(commitNode);
            }
        }, true);
    }

    @NotNull
    public GraphRow getGraphRow(@NotNull final GraphCaret caret) {
        return this.graph.getRow(caret);
    }

    public void addRowHandler(@NotNull final Consumer consumer) {
        this.graph.addRowHandler(consumer);
    }

    public boolean isRowSelectable(@NotNull final GraphCaret caret) {
        return this.graph.isSelectable(caret);
    }

    public void setFilterListener(final FilterChangeListener listener) {
        this.filterHandle.setListener(listener);
    }

    public void applyColors(final ColorTheme colorTheme) {
        this.headColorizer.applyColors(colorTheme);
        this.laneColorizer.applyColors(colorTheme);
        this.stashColorizer.setColor(colorTheme.getColor(ColorKeys.graphStash));
    }

    /**
     * Redraws from the existing model, whereas reloadCommits reruns the query through refreshView
     * without forcing.
     */
    public void refreshGraph() {
        this.graph.refresh();
    }

    public void reloadCommits() {
        this.refreshView(false);
    }

    /**
     * Applies the flags at once so the progress switch reflects them.
     */
    public void setRevealState(final boolean refreshPending, @Nullable final String refName) {
        this.refreshPending = refreshPending;
        this.refName = refName;
        this.refreshToolbar();
    }

    /**
     * True only after a status with a graph model has arrived and before dispose; revealCommit
     * requires it.
     */
    public boolean hasHead() {
        return this.repoStatus != null && this.repoStatus.getGraphModel() != null;
    }

    /**
     * Applies a newly loaded status. When neither anchorUpdate holds nor the graph model changed,
     * only the requested commits are selected: no anchors are set and no load starts.
     */
    void updateState(@NotNull final RepoStatus status, @NotNull final SelectionRequest selection, final boolean anchorUpdate) {
        this.repoStatus = status;
        final Set<CommitQuery> selected = selection.getQueries();
        final GraphModel graphModel = this.repoStatus.getGraphModel();
        final boolean modelChanged = !this.graph.isShowing(graphModel);
        if (!anchorUpdate && !modelChanged) {
            this.selectCommits(selected);
            return;
        }
        // Anchor source, in order: the requested queries; else the repo view's updated commit;
        // else, only when a filter exists and refs or HEAD moved, the filter's own queries,
        // falling back to the queries the status resolves for the filter when the first attempt
        // fails.
        if (selected.size() >= 1) {
            this.updateAnchors(selected, graphModel);
        }
        else {
            final CommitNode updatedCommit = this.repoView.getUpdatedCommit();
            if (updatedCommit != null) {
                final CommitId idToSelect = updatedCommit.getCommitId();
                // An updated commit without an id yields an empty set, which updateAnchors turns
                // down at once.
                final Set<CommitQuery> queries = (idToSelect != null) ? Collections.singleton(new CommitQuery(idToSelect)) : Collections.emptySet();
                this.updateAnchors(queries, graphModel);
            }
            else if (this.selectedFilter != null && hasRefsChanged(this.graph.getModel(), graphModel) && !this.updateAnchors(this.selectedFilter.getQueries(), graphModel)) {
                this.updateAnchors(this.repoStatus.getQueries(this.selectedFilter), graphModel);
            }
        }
        try {
            boolean needsTree = false;
            boolean showStamps = false;
            boolean showLogo = false;
            GraphRendererFactory factory = this.graphFactory;
            final ViewMode viewMode = this.repoView.getViewMode();
            // wt returns before loading, while the finally still clears anchors; history and agent
            // show stamps and logo; refs needs the tree, its own label factory, and stamps only
            // when some restricted ref is highlighted; other modes keep the defaults.
            switch (viewMode) {
                case wt: {
                    return;
                }
                case history:
                case agent: {
                    showStamps = true;
                    showLogo = true;
                    break;
                }
                case refs: {
                    needsTree = true;
                    // The underlay uses the first queried ref's colours when ref colours are
                    // enabled, else the palette defaults; label colours apply only to refs present
                    // in the status ref table, others get null.
                    factory = ((model, deferred) -> {
                        final Ref firstRef = (model != null) ? model.getQuery().getFirstRef() : null;
                        final LabelPalette palette = new LabelPalette(this.resources);
                        final Supplier underlay = () -> (firstRef != null && GraphPrefs.refColors.isEnabled()) ? RefLabelColors.forRef(firstRef, palette.getStyle()) : palette.getDefaultColors();
                        final BiFunction<Ref, LabelStyle, LabelColors> style = (ref, labelStyle) -> (status.getRefTable().getAll().contains(ref) ? RefLabelColors.forRef(ref, labelStyle) : null);
                        return GraphRenderers.create(new RefsViewLabelProvider(model, this.dataSource, this.resources, false, underlay, style), model, false, this.resources);
                    });
                    // graphParams.refs was set by refreshView from the ref selector before this
                    // load.
                    showStamps = (this.graphParams.refs != null && this.graphParams.refs.stream().anyMatch(ref -> ref.isHighlighted()));
                    break;
                }
                default: {
                    break;
                }
            }
            // Unless anchors are kept, the anchor setter and the parameters are reset before the
            // view settings are layered on.
            if (!this.graphParams.anchorsKept) {
                this.anchorSetter.reset();
                this.graphParams = GraphParams.reset(this.graphParams);
            }
            this.graphParams = GraphParams.forView(viewMode, factory, needsTree, showStamps, showLogo, this.graphParams);
            // The cache is cleared only when refs or HEAD differ between the shown model and the
            // new one. The callback updates the colorizers and row updater and returns true.
            final LoadResult loadResult = this.loadGraph(hasRefsChanged(this.graph.getModel(), graphModel), loaded -> {
                this.laneColorizer.setStatus(status);
                this.stashColorizer.setStashes(RepoStatus.stashesOf(status));
                this.headColorizer.setRepository(status.getRepository());
                this.graphRowUpdater.update(graphModel);
                return true;
            });
            // For any result other than updated, the row updater and the lane and stash colorizers
            // are refreshed here and the requested commits are selected against the current model.
            if (loadResult != LoadResult.updated) {
                this.graphRowUpdater.update(graphModel);
                this.laneColorizer.setStatus(status);
                this.stashColorizer.setStashes(RepoStatus.stashesOf(status));
                this.selectCommits(selected);
            }
            // Overlaps are recalculated after each load that has a model; outcomes arrive through
            // GraphOverlapErrorListener.
            if (graphModel != null) {
                this.overlapLoader.load(graphModel);
            }
        }
        finally {
            // Anchors set earlier in this call serve only this load, so they are cleared
            // afterwards, also on the wt return and on exceptions.
            this.graph.setAnchors(Collections.emptySet());
        }
    }

    /**
     * Adopts the repo view's filter without reloading.
     */
    public void restoreFilter() {
        this.selectedFilter = this.repoView.getFilter();
    }

    /**
     * Returns true only when it started a reload. Without a repo view filter nothing happens. If
     * it equals selectedFilter, the commits are selected in place when all its queries are found,
     * or, with no reveal pending, when all queries the status resolves for it are found;
     * otherwise, or for a different filter, it becomes selectedFilter and the view reloads as a
     * repository change.
     */
    public boolean applySelectionFilter() {
        final CommitFilter filter = this.repoView.getFilter();
        if (filter == null) {
            return false;
        }
        if (Objects.equals(filter, this.selectedFilter)) {
            if (this.selectCommitsById(filter.getQueries())) {
                return false;
            }
            final RepoStatus repoStatus = this.repoStore.getStatus();
            if (this.revealCommit != null || !this.selectCommitsById(repoStatus.getQueries(filter))) {
                // Force refresh when the same commit anchors need to be selected again
            }
            else {
                return false;
            }
        }
        this.selectedFilter = filter;
        this.refreshView(true);
        return true;
    }

    public GraphView getGraphView() {
        return CommitGraph.viewOf(this.graph);
    }

    public void setGraphLayout(GraphLayout layout) {
        this.graph.setLayout(layout);
    }

    public void clearGraphCache() {
        this.graph.clearCache();
    }

    /**
     * Public reveal, which also clears the filter panel's filtered flag when the filter state is
     * inactive.
     */
    public void revealCommit(@Nullable final CommitId revealId) {
        this.revealCommit(revealId, true);
    }

    public void resetReveal() {
        StdRepoControls.log.debug("Resetting commit to reveal, was: " + ((this.revealCommit != null) ? this.revealCommit : "<null>"));
        this.revealCommit = null;
    }

    /**
     * Requires hasHead, checked through Preconditions.checkState. A null revealId becomes a query
     * with a null id, which updateAnchors treats as HEAD. Every path then ends in one
     * refreshView(true): inside applySelectionFilter when it returns true, or here when it returns
     * false, including when it only selected the commit.
     */
    private void revealCommit(@Nullable final CommitId revealId, final boolean clearFilter) {
        StdRepoControls.log.debug("Reveal commit: " + revealId + ", clearFilter: " + clearFilter);
        Preconditions.checkState(this.hasHead());
        if (clearFilter && !this.filterState.isActive()) {
            this.graphFilterPanel.setFiltered(false);
        }
        this.revealCommit = revealId;
        this.selectedFilter = this.repoView.createFilter(Set.of(new CommitQuery(revealId)), true);
        if (!this.applySelectionFilter()) {
            StdRepoControls.log.debug("Updating anchors for reveal of " + revealId);
            this.refreshView(true);
        }
    }

    /**
     * The progress switch is active while a reload or a reveal refresh is pending.
     */
    final void refreshToolbar() {
        this.progressSwitch.setActive(this.reloadPending || this.refreshPending);
        if (this.refreshPending) {
            this.progressPanel.setText(this.refName);
        }
        else {
            this.progressPanel.setText(this.refName);
        }
    }

    /**
     * Requires repoStatus. Rendering parts come from graphParams: logo and stamps for the
     * background, refs, tags and tree flag for node decoration, and the renderer factory prepared
     * for this model. The loading placeholder is shown before the load starts; callback may be
     * null.
     */
    private LoadResult loadGraph(final boolean clearCache, @Nullable final LoadCallback callback) {
        final RepoStatus curStatus = Preconditions.checkNotNull(this.repoStatus);
        final BackgroundFill backgroundFill = new BackgroundFill(this.graphParams.showLogo, this.graphParams.showStamps);
        final NodeDecorator nodeDecorator = new NodeDecorator(curStatus, this.graphParams.refs, this.graphParams.showTags, this.graphParams.needsTree);
        final GraphModel graphModel = curStatus.getGraphModel();
        final PreparedRenderer renderer = this.graphParams.rendererFactory.prepare(graphModel, RenderOptions.standard);
        this.graph.showLoading("", StdRepoControls.loadingText, graphModel);
        return this.graph.load(graphModel, null, clearCache, this.graphParams.showLimited, renderer, backgroundFill, nodeDecorator, callback);
    }

    // Loads more commits once the view has been scrolled close to its end.
    private void maybeLoadMore(final int row) {
        final int rowCount = this.graph.getRowView().getRowCount();
        final GraphModel graphModel = this.graph.getModel();
        // No request without a model, once fully loaded, or while a load is running. The threshold
        // uses integer division: with 200 rows row 180 triggers, with 15 rows row 13 does.
        if (graphModel == null || graphModel.isFullyLoaded() || graphModel.isLoadingMore() || row < rowCount * 9 / 10) {
            return;
        }
        this.repoStore.loadMore();
    }

    /**
     * Selects whichever requested commits the current model holds and skips the rest, unlike
     * selectCommitsById, which needs all of them. Empty input or no model leaves the selection
     * alone.
     */
    private void selectCommits(@NotNull final Set<CommitQuery> ids) {
        if (ids.isEmpty()) {
            return;
        }
        final GraphModel graphModel = this.graph.getModel();
        if (graphModel == null) {
            return;
        }
        final List<CommitNode> selectedCommits = new ArrayList<>();
        for (final CommitQuery query : ids) {
            final CommitNode commit = graphModel.findNode(query.getCommitId());
            if (commit != null) {
                selectedCommits.add(commit);
            }
        }
        this.graph.select(selectedCommits, true);
    }

    /**
     * All-or-nothing: if any query's commit is absent from the model, it returns false without
     * setting anchors. A null id stands for HEAD and adds a HeadAnchor on the model's head, or
     * fails when there is none. For example with {A, null} and head H: HeadAnchor(H), anchors for
     * all visible nodes, CommitAnchor({A}), then, if A is visible, anchors for every other visible
     * node.
     */
    private boolean updateAnchors(@NotNull final Set<CommitQuery> queries, @Nullable final GraphModel graphModel) {
        if (queries.isEmpty() || graphModel == null) {
            return false;
        }
        final Set<CommitId> selectedCommits = new HashSet<>();
        for (final CommitQuery query : queries) {
            final CommitId commit = query.getCommitId();
            if (graphModel.findNode(commit) == null) {
                return false;
            }
            selectedCommits.add(commit);
        }
        final Set anchorCommits = new HashSet<>();
        final CommitNode head = graphModel.getHead();
        final CommitId headId = (head != null) ? head.getCommitId() : null;
        if (selectedCommits.contains(null)) {
            if (headId == null) {
                return false;
            }
            anchorCommits.add(new HeadAnchor(headId, null, true));
            this.collectAnchors(Collections.emptySet(), anchorCommits, headId);
            selectedCommits.remove(null);
        }
        anchorCommits.add(new CommitAnchor(selectedCommits, null));
        this.collectAnchors(selectedCommits, anchorCommits, headId);
        this.graph.setAnchors(anchorCommits);
        return true;
    }

    /**
     * Acts only when every selected commit is currently visible; then each other visible node
     * becomes an anchor: a CommitAnchor for a node with an id, a HeadAnchor on headId for one
     * without, skipped when headId is null. With an empty selection every visible node is
     * anchored.
     */
    private void collectAnchors(@NotNull final Set<CommitId> selectedCommits, @NotNull final Set anchorCommits, @Nullable final CommitId headId) {
        final Set<CommitNode> existingNodes = this.graph.getVisibleNodes();
        final Set<CommitId> existingIds = new HashSet<>();
        for (final CommitNode node : existingNodes) {
            final CommitId commit = node.getCommitId();
            if (selectedCommits.contains(commit)) {
                existingIds.add(commit);
            }
        }
        if (!existingIds.containsAll(selectedCommits)) {
            return;
        }
        for (final CommitNode existingNode : existingNodes) {
            final CommitId existingId = existingNode.getCommitId();
            if (!selectedCommits.contains(existingId)) {
                if (existingId != null) {
                    anchorCommits.add(new CommitAnchor(existingId, null));
                }
                else {
                    if (headId == null) {
                        continue;
                    }
                    anchorCommits.add(new HeadAnchor(headId, null, true));
                }
            }
        }
    }

    /**
     * Builds and loads the query for the current view mode; does nothing while the store status
     * has no ref state. The branch toggle is shown only in history mode.
     */
    private void refreshView(final boolean repoChanged) {
        final ViewMode view = this.repoView.getViewMode();
        final RefState refState = this.repoStore.getStatus().getRefState();
        if (refState == null) {
            return;
        }
        this.branchToggle.setVisible(view == ViewMode.history);
        Set restrictedRefs = null;
        boolean showLimited = false;
        final FilterMode filterMode = this.filterState.getMode();
        final LogQuery queryBase;
        switch (view) {
            case wt:
            case history:
            case agent: {
                final RefScope scope;
                final Set anchorRefs;
                // HEAD-only narrows the scope, limits the display and adds the anchor setter's
                // refs; otherwise local and main branches load with no anchor refs.
                if (this.headOnly) {
                    scope = RefScope.head;
                    showLimited = true;
                    anchorRefs = this.anchorSetter.getAnchorRefs();
                }
                else {
                    scope = RefScope.localAndMainBranches;
                    anchorRefs = null;
                }
                queryBase = LogQuery.forScope(scope, filterMode, this.selectedFilter, anchorRefs);
                break;
            }
            case refs: {
                // The filter is carried over unless it is a RefFilter naming a ref outside the
                // selection: with a filter on main and dev and only main selected, it is dropped.
                // The selected refs also become restrictedRefs for updateState's highlight check.
                CommitFilter carryFilter = this.selectedFilter;
                final Set selectedRefs = this.refSelector.getSelectedRefs(refState).stream().map(ref -> ref.getName()).collect(Collectors.toSet());
                if (this.selectedFilter instanceof RefFilter && !selectedRefs.containsAll(((RefFilter) this.selectedFilter).getRefs())) {
                    carryFilter = null;
                }
                restrictedRefs = new HashSet<>(this.refSelector.getSelectedRefs(refState));
                queryBase = LogQuery.forRefs(selectedRefs, filterMode, carryFilter);
                break;
            }
            case stashes: {
                queryBase = LogQuery.forScope(RefScope.headWithStashes, filterMode, this.selectedFilter, null);
                showLimited = true;
                break;
            }
            case reflog: {
                queryBase = LogQuery.forScope(RefScope.head, filterMode, this.selectedFilter, null);
                showLimited = true;
                break;
            }
            default: {
                // Any other view mode is rejected here.
                throw new UncheckedException();
            }
        }
        // graphParams is updated before the load so updateState renders with these refs and this
        // limit; restrictedRefs stays null outside refs mode.
        this.graphParams = GraphParams.withRefs(restrictedRefs, showLimited, this.graphParams);
        final LogQuery query = (this.revealCommit != null) ? queryBase.revealing(this.revealCommit) : queryBase;
        // A pending reveal forces the load even when repoChanged is false.
        this.repoStore.load(query, repoChanged || this.revealCommit != null);
    }

    /**
     * All-or-nothing lookup through the graph: any missing commit returns false with the selection
     * unchanged; on success it logs at most ten queries and selects all of them.
     */
    private boolean selectCommitsById(@NotNull final Set<CommitQuery> queries) {
        if (queries.isEmpty()) {
            return false;
        }
        final List<CommitNode> selectedCommits = new ArrayList<>();
        for (final CommitQuery query : queries) {
            final CommitNode selectedCommit = this.graph.findNode(query.getCommitId());
            if (selectedCommit == null) {
                return false;
            }
            selectedCommits.add(selectedCommit);
        }
        StdRepoControls.log.debug("Select commit(s): " + queries.stream().limit(10L).map(query -> query.toString()).collect(Collectors.joining(", ")));
        this.graph.select(selectedCommits, true);
        return true;
    }

    /**
     * The tree shows changed files for the log and follows the graph's selection provider.
     */
    private GraphWalker createGraphWalker(final BlobService blobService, final AppServices env) {
        final TreeProvider treeProvider = new TreeProvider(null, TreeKinds.log, env.getTreeSettings(), FileScopes.changed, env);
        final TreeSource treeSource = new TreeSource(this.graph.getSelectionProvider(), env, PathLabels::label);
        return new StdGraphWalker(this, env, treeProvider, treeSource, false, PathLabels::label, blobService);
    }

    /**
     * Reports a change when either model is missing, the snapshot ref ids differ, or the head ids
     * differ; for example identical refs with HEAD moved from X to Y count as changed.
     */
    private static boolean hasRefsChanged(@Nullable final GraphModel before, @Nullable final GraphModel after) {
        if (before == null || after == null) {
            return true;
        }
        if (!before.getSnapshot().getRefIds().equals(after.getSnapshot().getRefIds())) {
            return true;
        }
        final CommitNode beforeHead = before.getHead();
        final CommitNode afterHead = after.getHead();
        return !Objects.equals(CommitNode.idOf(beforeHead), CommitNode.idOf(afterHead));
    }

}

/*
 * Builds and wires the per-repository window: branch, remote, stash, reflog, agent, graph,
 * graph-files, search, working-tree, diff and commit panels, all around a SelectionModel that
 * produces RepoSnapshot values. New snapshots enter through applyUpdate, which pushes them into
 * the ViewStateStore and the panels while updateDepth is raised, so the panels' own change
 * listeners ignore those programmatic changes. User changes in a panel go the other way: its
 * listener re-filters the graph, saves view state and calls modeController.update. Mode changes
 * reported by the ModeController reach setMode, which updates the window layout and graph mode and
 * then picks the page through dispatchPageMode. setActive must alternate between true and false,
 * and disposeAll sets disposed so late callbacks do nothing.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.syntevo.norterex.AppContext;
import com.syntevo.norterex.ViewIds;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RepoController {
    private final static Logger log = LoggerFactory.getLogger("norterex.stdRepoControls");

    final CommitModel commitModel = new CommitModel();
    /**
     * Collects view contributions during construction. registerListeners hands them all to the
     * application's contribution registry, so every addAll must come before that call.
     */
    private final List<ViewContribution> contributions = new ArrayList<>();

    private final RepoContext repoContext;
    /**
     * Null for a normal open. When it is null, activation installs a browse handler and applyState
     * forwards real snapshots; cloning also creates the CloneAction.
     */
    @Nullable
    RepoInitKind initType;

    final RepoWindow repoWindow;
    private final CommandContext commandContext;
    private final CommandSet commandSet;
    private final BranchPanel branchPanel;
    private final RemotePanel remotePanel;
    private final StashPanel stashPanel;
    private final ReflogPanel reflogPanel;
    private final AgentPanel agentPanel;
    private final WorkingTreePanel wtPanel;
    private final WorkingTreeDiffPanel diffPanel;
    final GraphPanel graphPanel;
    private final GraphFilesPanel graphFilesPanel;
    private final SearchPanel searchPanel;
    private final ModeController modeController;
    private final GraphFilesModel graphFilesModel;

    private final WorkingTreeFilesState wtFilesState;
    private final WorkingTreeCommitPanel wtCommitPanel;
    private final CommitPanel commitPanel;

    final HistoryStore historyStore;
    final CloneAction cloneAction;

    final SelectionModel selectionModel;
    final ActionHub actionHub;
    final ViewState viewState;
    final StatusModel statusModel;

    private final ViewStateStore viewStateStore = new ViewStateStore();
    /**
     * Receives repoContext whenever a working-tree status changes the repository's root state (see
     * applyUpdate).
     */
    private final Consumer repoRefresher;

    @NotNull
    private final RepoSettings repoSettings;
    @NotNull
    private final CredentialStore credentials;

    private final ModeListener modeListener;

    @NotNull
    private final AppContext appContext;

    private final RevisionModel revisionModel;
    private final PollTimer pollTimer;

    /**
     * Starts as history, is replaced from the agent panel's saved state on activation, and is what
     * setMode compares against to decide whether anything changes.
     */
    private RepoMode currentMode = RepoMode.history;

    /**
     * Toggled only by setActive. Most listeners below skip saving, filtering and mode updates
     * while this is false.
     */
    boolean active;
    /**
     * Set first in disposeAll. It is read through suppliers handed to the agent panel and command
     * context, and by applyUpdate; volatile makes the write visible to reads on other threads.
     */
    volatile boolean disposed;
    // greater than zero while panels are updated programmatically; suppresses their change callbacks
    private int updateDepth;
    /**
     * Read only by shouldShowCommits, where it matters only while initType is non-null.
     */
    boolean loading;

    /**
     * Construction order matters. createPollTimer reads the credentials and modeController fields,
     * so those assignments must precede it, and selectionModel needs the poll timer. Panels built
     * here reference each other through lambdas that run later, so they may name fields assigned
     * further down.
     */
    public RepoController(RepoContext repoContext,
                          @Nullable RepoInitKind initType,
                          RepoWindow repoWindow,
                          AppContext appContext,
                          HostController hostController,
                          ModeController modeController,
                          FeatureFactory features,
                          @NotNull RepoSettings repoSettings,
                          @NotNull ViewOptions options,
                          @NotNull TaskContext taskContext,
                          RefsContext refsContext,
                          GraphContext graphContext,
                          @NotNull RevisionContext revisionContext,
                          @NotNull FileContext fileContext,
                          @NotNull CredentialStore credentials) {
        this.repoContext = repoContext;
        this.initType = initType;
        this.repoWindow = repoWindow;
        this.appContext = appContext;
        this.modeController = modeController;
        this.repoSettings = repoSettings;
        this.credentials = credentials;
        // Captured once here and called from applyUpdate when the root state of the repository
        // changes.
        this.repoRefresher = hostController.getRepoRefresher();

        UiContext uiContext = hostController.getUiContext();

        // Receives this controller before its constructor has finished, so RepoViewState must not
        // call back into fields assigned below at construction time.
        ViewState viewState = new RepoViewState(this, repoWindow);
        this.viewState = viewState;

        this.historyStore = new HistoryStore(repoWindow.getHistoryArea(), appContext.getPreferences(), uiContext);

        // The same selector is passed to RevisionModel in two parameter positions below.
        final RepoCommitSelector commitSelector = new RepoCommitSelector(this, historyStore.getEntries());

        HostNotifier notifier = new HostNotifier(hostController, uiContext);
        this.revisionModel = new RevisionModel(appContext.getScheduler(), commitSelector, commitSelector, notifier);
        this.revisionModel.addListener(new RevisionModelListener(this, hostController, modeController, commitSelector));
        Theme theme = appContext.getTheme();

        RefLabelRenderer refLabels = new RefLabelRenderer(theme);

        this.pollTimer = createPollTimer(taskContext, appContext);
        this.selectionModel = new SelectionModel(repoContext, appContext, revisionModel, revisionContext, fileContext, appContext.getScheduler(), this.repoSettings, pollTimer, notifier, uiContext);
        // The handler's third argument becomes applyUpdate's viewStateChanged flag, and the
        // browsing flag is dropped.
        selectionModel.setUpdateHandler((selection, stateHints, extraHints, browsing) ->
            applyUpdate(selection, stateHints, extraHints));
        selectionModel.addHandler(features.createSelectionHandler());

        // Shared by the graph, branch and working-tree commit panels; each one asks the mode
        // controller to focus this controller's commit model.
        FocusRequester focusRequester = () -> modeController.focus(commitModel);

        ContainerWrapper containerWrapper = new ContainerWrapper();

        DiffStyle diffStyle = new DiffStyle(appContext.getFonts(), appContext.getEditorSettings(), EdtRunner::runOnUi);
        // Applies the user's diff context-line preference to the shared diff style before any diff
        // panel is created.
        DiffCommandHandler.applyStyle(diffStyle, appContext.getPreferences().getDiffContextLines().getValue(), uiContext);

        // The callbacks let the agent panel switch into agent mode, return to the history graph
        // page, reveal a commit without allowing all branches, and read the current location. The
        // active and disposed flags are read live through lambdas rather than copied.
        this.agentPanel = new AgentPanel(appContext, modeController, appContext.getRepositories(), repoWindow.getAgentArea(), repoWindow.getAgentToolbarArea(), diffStyle, this.repoSettings,
            () -> modeController.setMode(RepoMode.agent, null),
            () -> modeController.setMode(RepoMode.history, RepoPage.graph),
            commit -> revealCommit(commit, false),
            () -> selectionModel.getSnapshot().getLocation(),
            () -> active,
            () -> disposed,
            this::refreshSelection,
            this::refreshAgent,
            uiContext, features.createAgentFeatures(), repoWindow.getAgentState());
        contributions.addAll(agentPanel.getContributions());

        graphPanel = new GraphPanel(selectionModel, containerWrapper.wrap(repoWindow.getGraphArea()), modeController, refLabels,
            viewStateStore,
            appContext, focusRequester, graphContext, diffStyle, uiContext);
        graphPanel.setMenuRegistry(features.getMenuRegistry());
        this.actionHub = new ActionHub(selectionModel, graphPanel, revisionModel,
            appContext, viewStateStore, notifier, historyStore, viewState, appContext.getActionRegistry());
        // Commands finish by reloading the selection. The location passed in is ignored, because
        // refreshSelection always forces a silent full update.
        this.commandContext = new CommandContext(taskContext, appContext, location -> refreshSelection(), () -> disposed, uiContext);
        RefreshBinder.bind(location -> refreshSelection(), commandContext);
        RepoCommandProvider commandProvider = new RepoCommandProvider(this, diffStyle, appContext);
        this.commandSet = CommandSet.create(commandProvider, commandContext);
        DiffCommandHandler commandHandler = DiffCommandHandler.create(commandProvider, commandContext, actionHub);
        // The bridge wraps the graph panel, so commands act on the graph's selection.
        commandContext.setBridge(createBridge(this.graphPanel));

        // Maps the selected graph nodes to their items. The agent panel gets the first chance to
        // handle the diff, and returning true ends the action there.
        graphPanel.setDiffAction(new DiffActionAdapter(features.createGraphDiffAction((vcsInfo, diffRequest) -> {
            GraphSelection graphSelection = vcsInfo.getGraphSelection();
            List selectedItems = graphSelection.getNodes().stream()
                .map(node -> node.getItem())
                .collect(Collectors.toList());
            SelectionPayload payload = graphSelection.getPayload();
            if (agentPanel.handleDiff(
                selectedItems,
                payload != null ? payload.getValue() : null,
                diffRequest)) {
                return;
            }

            DialogContext dialogContext = DialogContext.from(vcsInfo);
            // Ordinary diffs need a dialog context. A selection carrying a payload is left to the
            // agent panel only, even when that panel declined it.
            if (dialogContext == null || payload != null) {
                return;
            }

            commandHandler.showDiff(selectedItems, dialogContext, diffRequest);
        })));

        ViewContribution graphContribution = features.createContribution(ViewIds.GRAPH);
        this.graphPanel.addContribution(graphContribution);
        contributions.add(graphContribution);

        FeatureHost featureHost = appContext.getFeatureHost();
        graphFilesPanel = new GraphFilesPanel(repoWindow.getGraphFilesArea(), featureHost, theme);
        graphFilesPanel.setMenu(features.getMenuRegistry().createMenu(ViewIds.GRAPH_FILES));
        graphFilesPanel.setDiffAction(new DiffActionAdapter(features.createGraphFilesDiffAction((vcsInfo, diffRequest) -> {
            // Continues only when singleOrNull yields one revision item for the selected nodes.
            // The file diff then covers every path in the file selection.
            RevisionItem selectedFile = CollectionUtil.singleOrNull(vcsInfo.getGraphSelection().getSelectedNodes(), node -> node.getItem());
            if (selectedFile == null) {
                return;
            }
            List filePaths = vcsInfo.getFileSelection().getFiles().stream()
                .map(file -> file.getPath())
                .toList();

            DialogContext dialogContext = DialogContext.from(vcsInfo);
            if (dialogContext != null) {
                commandHandler.showFileDiff(selectedFile, filePaths, dialogContext, diffRequest);
            }
        })), features.createGraphFilesPopup());

        // The location supplier reads the selection model's snapshot each time, so the search
        // panel always sees the current repository location.
        searchPanel = new SearchPanel(containerWrapper.wrap(repoWindow.getSearchArea()), appContext, options, new SearchPanelListener(this), () -> selectionModel.getSnapshot().getLocation(), uiContext, new SearchPanelCallback(this));

        // The three handlers open refs, commits and other links. Each needs both the mode
        // controller's view input and its setup; ref links are opened only for branches and tags.
        graphPanel.setLinkHandlers(ref -> {
            final VcsInfo vcsInfo = modeController.getViewInput();
            final VcsSetup vcsSetup = modeController.getSetup();
            if (vcsInfo != null && vcsSetup != null && (ref.isBranch() || ref.isTag())) {
                HostingLinkOpener.openRef(ref, vcsInfo.getRepository(), hostController.getHostingProviders(), vcsSetup, appContext, uiContext);
            }
        }, commit -> {
            final VcsInfo vcsInfo = modeController.getViewInput();
            final VcsSetup vcsSetup = modeController.getSetup();
            if (vcsInfo != null && vcsSetup != null) {
                HostingLinkOpener.openCommit(commit, vcsInfo.getRepository(), hostController.getHostingProviders(), vcsSetup, appContext, uiContext);
            }
        }, link -> {
            final VcsInfo vcsInfo = modeController.getViewInput();
            final VcsSetup vcsSetup = modeController.getSetup();
            if (vcsInfo != null && vcsSetup != null) {
                GraphLinkOpener.open(link, vcsInfo.getRepository(), vcsSetup);
            }
        });
        final AnnotationClickHandler clickHandler = new AnnotationClickHandler(appContext.getEditorSettings());
        // Clicks on annotations that are no longer visible are ignored. The rest are passed to the
        // click handler only when it accepts the entry and the view input and setup exist.
        graphPanel.setAnnotationHandler(annotationEntry -> {
            if (!graphPanel.isAnnotationVisible(annotationEntry)) {
                return;
            }

            final VcsInfo vcsInfo = modeController.getViewInput();
            final VcsSetup vcsSetup = modeController.getSetup();
            if (vcsInfo != null && vcsSetup != null
                && clickHandler.canHandle(annotationEntry)) {
                clickHandler.handle(annotationEntry, vcsInfo.getRepository(), vcsSetup.getRemote());
            }
        });

        TimeDispatcher timeDispatcher = appContext.getTimeDispatcher();
        branchPanel = new BranchPanel(viewStateStore,
            refsContext,
            graphContext, timeDispatcher, appContext.getPreferencesStore().getBranchPreferences(), appContext.getRepoRegistry(), this.repoSettings, repoWindow.getBranchesArea());
        // The branch panel gets a filter, a way to reveal commits in the graph, the mode
        // controller and the shared focus requester.
        branchPanel.init(new BranchFilter(branchPanel.getControl(), appContext, RefMatcher::matches),
            graphPanel::revealCommit, modeController, focusRequester);

        remotePanel = new RemotePanel(viewStateStore, refsContext, refLabels, this.repoSettings, graphContext, theme, repoWindow.getRemotesArea());
        // Selecting refs in the remote panel selects the same refs in the graph.
        remotePanel.getRefList().addListener(() -> graphPanel.selectRefs(remotePanel.getRefList().getSelected()));

        stashPanel = new StashPanel(repoWindow.getStashesArea(), appContext);
        reflogPanel = new ReflogPanel(appContext.getRepositories(), theme, repoWindow.getReflogArea());

        wtFilesState = new WorkingTreeFilesState();

        DiffHelper diffHelper = new DiffHelper(appContext.getDiffTools(), theme);
        wtPanel = new WorkingTreePanel(containerWrapper.wrap(repoWindow.getWorkingTreeArea()), featureHost, diffHelper, wtFilesState, theme, timeDispatcher);
        wtPanel.addActions(features.createWorkingTreeAction(), features.createWorkingTreePopup());
        wtPanel.addActions(features.createIndexAction(), features.createIndexPopup());
        wtPanel.setMenuRegistry(features.getMenuRegistry());
        // Showing the file list records files as the remembered working-tree page, which
        // showWtPage uses when no page is requested.
        wtPanel.setShowListener(wtFilesState::selectFiles);

        diffPanel = new WorkingTreeDiffPanel(repoWindow.getWorkingTreeDiffArea(), diffHelper, (location, status, fullyLoaded) -> wtPanel.onDiffLoaded(location, status, fullyLoaded));
        diffPanel.setActions(features.createWorkingTreeDiffAction(), features.createWorkingTreeDiffPopup());
        wtCommitPanel = new WorkingTreeCommitPanel(appContext, modeController, actionHub, focusRequester, commandContext, hostController.getUiContext(), containerWrapper.wrap(repoWindow.getCommitArea()));
        // After a commit, the remembered page becomes the commit page and the file list is
        // reloaded.
        wtCommitPanel.setCommitListener(() -> {
            wtFilesState.selectCommit();
            wtPanel.reload();
        });

        DisplayFormatPreferences formatPreferences = appContext.getPreferencesStore().getDisplayFormatPreferences();
        // One refresher is shared by the commit panel and the graph-files model built below.
        StatusRefresher statusRefresher = new StatusRefresher(appContext.getStatusService(),
            revisionModel,
            appContext.getFileMonitor(),
            appContext.getRepositories().getRoot(),
            appContext.getScheduler(), uiContext);
        commitPanel = new CommitPanel(formatPreferences.getDateFormat().getValue(),
            taskContext,
            appContext.getAvatars(),
            appContext.getUserSettings(),
            revisionModel, uiContext,
            appContext.getPreferencesStore().getDisplayFormatPreferences().getAuthorFormat().getValue(),
            appContext.getCommitFormatter(), appContext.getPreferences().getCommitPreferences(), statusRefresher,
            appContext.getRepositories(),
            options,
            appContext.getRepoRegistry(),
            repoWindow.getCommitDetailsArea());
        commitPanel.attach(wtPanel);
        Collection<ViewContribution> featureContributions = features.createCommitContributions(commitPanel, uiContext);
        // Only visible contributions are added to the working-tree and commit panels, but every
        // created contribution is registered later.
        featureContributions.forEach(contribution -> {
            if (features.isVisible(contribution)) {
                wtPanel.addContribution(contribution);
                wtCommitPanel.addContribution(contribution);
            }
        });
        contributions.addAll(featureContributions);
        contributions.addAll(features.createCommitPanelContributions(wtCommitPanel));
        commitPanel.setMenuRegistry(features.getMenuRegistry());

        graphFilesModel = new GraphFilesModel(formatPreferences.getDateFormat().getValue(),
            taskContext,
            appContext.getAvatars(),
            appContext.getUserSettings(),
            revisionModel, uiContext,
            appContext.getPreferencesStore().getDisplayFormatPreferences().getAuthorFormat().getValue(),
            appContext.getCommitFormatter(), appContext.getPreferences().getCommitPreferences(), statusRefresher,
            appContext.getRepositories(),
            options,
            appContext.getRepoRegistry(),
            repoWindow.getGraphFilesDetailsArea());
        graphFilesModel.attach(graphFilesPanel);

        statusModel = new StatusModel(graphFilesPanel, searchPanel, graphFilesModel, appContext, notifier);

        // User-driven graph selection changes refresh the status lists. When active, they also
        // save view state and restore the stash panel only if the saved stash state differs before
        // and after the save. The early return on updateDepth is what lets saveViewState pass its
        // updateDepth == 0 check.
        graphPanel.addSelectionListener(() -> {
            if (updateDepth > 0) {
                return;
            }
            updateLists(false);
            if (active) {
                {
                    ViewStateSnapshot viewStateBefore = viewStateStore.getSnapshot();
                    saveViewState(true);
                    ViewStateSnapshot viewStateAfter = viewStateStore.getSnapshot();
                    if (!Objects.equals(viewStateBefore.getStashState(), viewStateAfter.getStashState())) {
                        refreshStash();
                    }
                }
                modeController.update();
            }
        });

        // Reuses the variable for the graph-files contributions. These follow the same visibility
        // rule and are all added to the registered list.
        featureContributions = features.createGraphFilesContributions(graphFilesModel, uiContext);
        featureContributions.forEach(contribution -> {
            if (features.isVisible(contribution)) {
                graphPanel.addContribution(contribution);
                graphFilesPanel.addContribution(contribution);
            }
        });
        contributions.addAll(featureContributions);
        // Must stay after the last contributions.addAll, because the registry is given only the
        // contributions collected so far.
        registerListeners();

        // Created only for the cloning kind; for every other kind the field stays null.
        this.cloneAction = initType == RepoInitKind.cloning
            ? new CloneAction(repoContext,
            repoWindow.getCloneArea(),
            appContext.getScheduler(), notifier)
            : null;

        // This and the three listeners below react only to user changes while active. Passing an
        // empty set to applyFilter skips its unchanged-lines shortcut, so the graph filter is
        // always rebuilt.
        branchPanel.addChangeListener(() -> {
            if (updateDepth > 0) {
                return;
            }
            if (!active) {
                return;
            }
            applyFilter(Collections.emptySet());
            saveViewState(false);
            modeController.update();
        });
        remotePanel.addChangeListener(() -> {
            if (updateDepth > 0) {
                return;
            }
            if (active) {
                applyFilter(Collections.emptySet());
                saveViewState(false);
                modeController.update();
            }
        });
        stashPanel.addChangeListener(() -> {
            if (updateDepth > 0) {
                return;
            }
            if (active) {
                applyFilter(Collections.emptySet());
                saveViewState(false);
                modeController.update();
            }
        });
        reflogPanel.addChangeListener(() -> {
            if (updateDepth > 0) {
                return;
            }
            if (active) {
                applyFilter(Collections.emptySet());
                saveViewState(false);
                modeController.update();
            }
        });

        // Unlike the ref panels, the working tree refreshes the commit details even while
        // inactive; only the mode update needs active.
        wtPanel.addChangeListener(() -> {
            if (updateDepth > 0) {
                return;
            }
            refreshDetails();
            if (active) {
                modeController.update();
            }
        });
        // Graph-file selection changes update the graph-files model, and update the mode
        // controller only while active.
        graphFilesPanel.addSelectionListener(() -> {
            if (updateDepth > 0) {
                return;
            }
            refreshGraphFiles();
            if (active) {
                modeController.update();
            }
        });

        // On each mode-controller change while active, the command context gets a dialog context
        // from the new input, the commit panel gets the input and setup, and the mode and page are
        // applied before the graph actions are refreshed.
        this.modeListener = () -> {
            if (!active) {
                return;
            }

            ModeContent content = modeController.getContent();
            DialogContext dialogContext = DialogContext.from(content.input);
            commandContext.setDialogContext(dialogContext);
            this.wtCommitPanel.setInput(content.input, content.setup);

            setMode(modeController.getMode(), modeController.getPage());
            this.graphPanel.updateActions();
        };
        modeController.addListener(this.modeListener);

        branchPanel.setListener(new BranchPanelListener(this, features));
        // Both the branch and remote diff actions route to onCommitSelected, which hands the diff
        // to the agent panel.
        branchPanel.setDiffAction(features.createBranchDiffAction((vcsInfo, target) -> onCommitSelected(vcsInfo, target)), features.createBranchPopup());
        remotePanel.setShowGraphAction(() -> {
            graphPanel.show();
        });
        remotePanel.setToolbar(features.createToolbar(ViewIds.REFS));
        remotePanel.setDiffAction(features.createRemoteDiffAction((vcsInfo, target) -> onCommitSelected(vcsInfo, target)), features.createRemotePopup());
        {
            // The stash contribution is optional; the panel is left without one when the registry
            // has none.
            ViewContribution stashContribution = features.getMenuRegistry().findContribution(ViewIds.STASHES);
            if (stashContribution != null) {
                stashPanel.addContribution(stashContribution);
            }
        }
        stashPanel.setPopup(features.createStashPopup());
    }

    /**
     * Does nothing when the view input has no selected revision. Otherwise it passes that single
     * revision item and its context to the agent panel as the diff target.
     */
    private void onCommitSelected(@NotNull VcsInfo vcsInfo, @NotNull DiffTarget target) {
        RevisionRef revision = vcsInfo.getRevisionSelection().getRevision();
        if (revision == null) return;

        agentPanel.handleDiff(List.of(revision.getItem()), revision.getContext(), target);
    }

    @NotNull
    public Commands getCommands() {
        return commandSet;
    }

    public CommitModel getCommitModel() {
        return commitModel;
    }

    /**
     * disposed is set before anything is torn down, so applyUpdate and the suppliers that read it
     * stop at once. The mode listener is removed and polling stopped before the models and panels
     * they feed are disposed. cloneAction is disposed only when it exists.
     */
    public void disposeAll() {
        disposed = true;

        modeController.removeListener(modeListener);
        pollTimer.stop();
        selectionModel.dispose();
        revisionModel.dispose();
        commandContext.dispose();
        statusModel.dispose();
        graphPanel.dispose();
        graphFilesPanel.dispose();
        searchPanel.dispose();
        graphFilesModel.dispose();
        wtPanel.dispose();
        diffPanel.dispose();
        wtCommitPanel.dispose();
        commitPanel.dispose();
        branchPanel.dispose();
        remotePanel.dispose();
        stashPanel.dispose();
        reflogPanel.dispose();
        agentPanel.dispose();

        historyStore.dispose();

        if (cloneAction != null) {
            cloneAction.dispose();
        }
        viewStateStore.dispose();

        // A static call, so it acts on state held by the class and not by this controller.
        SharedCaches.clear();
    }

    public RepoContext getRepoContext() {
        return repoContext;
    }

    public RepoSnapshot getSnapshot() {
        return selectionModel.getSnapshot();
    }

    /**
     * checkState throws IllegalStateException when the flag already has the requested value, so
     * calls must alternate. Deactivation empties the window's three panel states and clears the
     * mode controller. The flag is set before activation's steps because applyCurrentMode and
     * refreshAgent do nothing while it is false.
     */
    public void setActive(final boolean active) {
        Preconditions.checkState(active != this.active);
        this.active = active;
        if (!active) {
            final PanelState empty = PanelState.EMPTY;
            repoWindow.setPanelStates(empty, empty, empty);
            modeController.clear();
            return;
        }

        // The mode saved in the view state replaces the field directly, without the side effects
        // of setMode.
        currentMode = agentPanel.restoreMode(viewStateStore);

        repoWindow.setViews(branchPanel.getControl(),
            remotePanel.getControl(),
            stashPanel.getControl(),
            reflogPanel.getControl(),
            agentPanel.getControl(),
            agentPanel.getToolbarControl(),
            graphPanel.getView(),
            searchPanel.getView(),
            graphFilesPanel.getView(),
            graphFilesModel.getView(),
            wtPanel.getView(),
            diffPanel.getView(),
            wtCommitPanel.getView(),
            commitPanel.getView(),
            historyStore.getView(),
            cloneAction != null ? cloneAction.getView() : null,
            viewStateStore.getLayout(),
            initType);

        repoWindow.setPanelStates(branchPanel.getPanelState(),
            remotePanel.getPanelState(),
            reflogPanel.getPanelState());

        // The snapshot is taken before mode changes and modeController.activate, and is then
        // handed to applyState.
        final RepoSnapshot selection = selectionModel.getSnapshot();
        applyCurrentMode();
        // A null page makes each mode show its default page, for example the graph for history or
        // the remote panel for refs.
        dispatchPageMode(null);
        modeController.activate(this, viewStateStore);

        applyState(selection);
        refreshAgent();

        // Remote browsing is offered only for repositories that are not being initialised or
        // cloned.
        if (initType == null) {
            selectionModel.setBrowseHandler(createBrowseHandler());
        }
    }

    public void updateSelection(boolean forceUpdate, @NotNull Collection selection, ReloadMode updateMode) {
        selectionModel.update(forceUpdate, selection, updateMode);
    }

    /**
     * Raising updateDepth makes the branch and remote change listeners ignore the updates pushed
     * here. The finally block lowers it even when an update throws.
     */
    public void beginBatchUpdate() {
        updateDepth++;
        try {
            graphPanel.prepareUpdate();
            branchPanel.update(selectionModel.getSnapshot(), true);
            remotePanel.update(selectionModel.getSnapshot(), true);
        } finally {
            updateDepth--;
        }
    }

    public ActionHub getActions() {
        return actionHub;
    }

    public ViewState getViewState() {
        return viewState;
    }

    public void resetMode() {
        dispatchPageMode(null);
    }

    public void showWorkingTree() {
        modeController.setMode(RepoMode.wt, null);
        wtCommitPanel.show();
    }

    public GraphSelection getSelection() {
        return graphPanel.getSelection();
    }

    @NotNull
    BlameInfo findBlame(@NotNull AnnotationEntry annotation) {
        return graphPanel.getBlame(annotation);
    }

    public GraphFilesSelection getGraphFiles() {
        return graphFilesPanel.getSelection();
    }

    public RefList getBranchList() {
        return branchPanel.getRefList();
    }

    public RefDetails getBranchDetails() {
        return branchPanel.getDetails();
    }

    public RefList getRemoteList() {
        return remotePanel.getRefList();
    }

    public RefDetails getRemoteDetails() {
        return remotePanel.getDetails();
    }

    public ViewStateSnapshot getViewStateSnapshot() {
        return viewStateStore.getSnapshot();
    }

    public ReflogSelection getReflogSelection() {
        return reflogPanel.getSelection();
    }

    public WorkingTreeSelection getWorkingTreeSelection() {
        return wtPanel.getSelection();
    }

    @Nullable
    public CommitInfoView getCommitPanelOrNull() {
        return commitPanel.getCommitInfo();
    }

    @NotNull
    public RepoSettings getSettings() {
        return repoSettings;
    }

    @NotNull
    public AgentPanel getAgentPanel() {
        return agentPanel;
    }

    /**
     * The mode switches to history unless it is already history, or it is refs and all branches
     * are allowed. For example, wt mode always moves to history, while refs with allBranches true
     * stays in refs. If the graph has not loaded, the reveal is queued on the selection model.
     */
    public void revealCommit(@Nullable CommitRef commit, boolean allBranches) {
        log.info("Reveal commit: " + commit + ", allowAllBranchesAndTags: " + allBranches);
        final RepoMode currentMode = modeController.getMode();
        if (currentMode != RepoMode.history && (!allBranches || currentMode != RepoMode.refs)) {
            log.info("Set mode to history");
            modeController.setMode(RepoMode.history, null);
        }
        if (!graphPanel.isLoaded()) {
            log.info("Postponing revelation of commit " + commit);
            final PendingReveal handler = new PendingReveal(this, commit, allBranches);
            selectionModel.runWhenLoaded(handler);
        } else {
            graphPanel.revealCommit(commit);
        }
    }

    /**
     * Uses the currentMode field rather than the mode controller's. A branch outside refs mode is
     * tried in the branch panel first and falls back to the remote panel. Anything else tries the
     * remote panel first, and each successful reveal switches to the matching mode.
     */
    public void revealRef(@NotNull RefInfo ref) {
        if (currentMode != RepoMode.refs && ref.isBranch()) {
            if (!branchPanel.reveal(ref, () -> setMode(RepoMode.history, null))) {
                remotePanel.reveal(ref, () -> setMode(RepoMode.refs, null));
            }
        } else {
            if (!remotePanel.reveal(ref, () -> setMode(RepoMode.refs, null))) {
                branchPanel.reveal(ref, () -> setMode(RepoMode.history, null));
            }
        }
    }

    public InitRunner startInit(@NotNull Runnable done) {
        return new InitTask(this, RepoInitKind.initing, done, this);
    }

    public CloneRunner startClone(@NotNull Runnable done) {
        return new CloneTask(this, RepoInitKind.cloning, done, this);
    }

    /**
     * cloneAction is non-null only when the controller was built with initType cloning.
     */
    public void cloneRepo(@NotNull CloneState state) {
        cloneAction.start(state);
    }

    @Nullable
    public Integer findIndexGraph(@NotNull CommitKey cid) {
        return commitPanel.findIndex(cid);
    }

    @Nullable
    public Integer findIndexGraphFiles(@NotNull CommitKey cid) {
        return graphFilesModel.findIndex(cid);
    }

    /**
     * && binds tighter than ||, so this is initType == null || (loading &&
     * !alreadyScrolledToWorkspace). A normal open always returns true; during init it is true only
     * while loading and not yet scrolled.
     */
    public boolean shouldShowCommits(boolean alreadyScrolledToWorkspace) {
        return initType == null || loading && !alreadyScrolledToWorkspace;
    }

    public boolean isGraphFilesLoaded() {
        return graphFilesPanel.isLoaded();
    }

    public void registerListeners() {
        final ContributionRegistry registry = appContext.getContributions().getRegistry();
        for (ViewContribution contribution : contributions) {
            registry.register(contribution);
        }
    }

    @NotNull
    final BiConsumer<RepoSnapshot, UiContext> createBrowseHandler() {
        return (snapshot, uiContext) ->
        {
            final RepoLocation location = snapshot.getLocation();
            if (location == null) {
                return;
            }

            RemoteBrowser.open(location, appContext.getNetworkService(), credentials,
                appContext.getProxySettings(),
                appContext.getRepoRegistry(),
                appContext.getScheduler(), uiContext);
        };
    }

    /**
     * While initialising or cloning, the mode controller receives null instead of the snapshot.
     */
    private void applyState(RepoSnapshot selection) {
        modeController.setSelection(initType == null ? selection : null);
    }

    /**
     * Passes the current mode, a way back to history mode and the current location to the agent
     * panel; it does nothing while inactive.
     */
    private void refreshAgent() {
        if (!active) {
            return;
        }

        agentPanel.update(currentMode, () -> setMode(RepoMode.history, null), selectionModel.getSnapshot().getLocation());
    }

    /**
     * Returns at once after disposal. All panel updates run with updateDepth raised and are undone
     * in the finally block. The window, mode, filter and agent steps after it run only while
     * active. Because applyFilter checks that updateDepth is 0, this method must not be entered
     * during another programmatic update when a filter is pending.
     */
    private void applyUpdate(@NotNull RepoSnapshot newSelection, @NotNull UpdateHints hints, boolean viewStateChanged) {
        if (disposed) {
            return;
        }
        updateDepth++;
        Set oldLines;
        {
            // The range is read before the new snapshot is applied, so oldLines describes the new
            // data over the previous range.
            final LineRange oldRange = viewStateStore.getRange();
            try {
                // Records the panels' current selections before the new snapshot replaces the
                // store's data.
                viewStateStore.captureSelections(graphPanel.getSelection(),
                    branchPanel.getRefList(),
                    remotePanel.getRefList(),
                    stashPanel.getSelection(),
                    reflogPanel.getSelection());

                viewStateStore.applySnapshot(newSelection, hints.getFocus());

                remotePanel.update(newSelection, viewStateChanged);
                branchPanel.update(newSelection, viewStateChanged);
                stashPanel.update(newSelection, viewStateChanged);
                reflogPanel.update(newSelection, viewStateChanged);

                // Without a previous range this is empty, which later forces applyFilter to
                // rebuild the graph filter.
                oldLines = oldRange != null ? newSelection.getLines(oldRange) : Collections.emptySet();
                // Records the ref selections after the panels have taken the new snapshot.
                viewStateStore.captureRefSelections(branchPanel.getRefList(),
                    remotePanel.getRefList(),
                    stashPanel.getSelection(),
                    reflogPanel.getSelection());

                graphPanel.revalidate();
                graphPanel.applySelection(newSelection, hints, viewStateChanged);

                updateLists(viewStateChanged);

                // Graph files, working-tree status, root state and details are refreshed only when
                // the view state changed.
                if (viewStateChanged) {
                    refreshGraphFiles();
                    WorkingTreeStatus wtStatus = newSelection.getWorkingTreeStatus();
                    applyWorkingTree(wtStatus);

                    // The refresher is called only when a status exists and updateRootState
                    // reports a change.
                    if (wtStatus != null && repoContext.updateRootState(wtStatus.getRootState())) {
                        repoRefresher.accept(repoContext);
                    }

                    refreshDetails();
                }

                // A second capture records the selections after every panel has settled, and these
                // are what get saved.
                viewStateStore.captureSelections(graphPanel.getSelection(),
                    branchPanel.getRefList(),
                    remotePanel.getRefList(),
                    stashPanel.getSelection(),
                    reflogPanel.getSelection());
                viewStateStore.save();

                graphPanel.revalidate();
            } finally {
                updateDepth--;
            }
        }

        if (active) {
            repoWindow.setPanelStates(branchPanel.getPanelState(), remotePanel.getPanelState(), reflogPanel.getPanelState());
            applyCurrentMode();
            // The ref filter is reapplied only when a branch, remote, stash, reflog or agent
            // control is dirty.
            if (hasPendingUpdates()) {
                applyFilter(oldLines);
            }

            applyState(newSelection);
            refreshAgent();
        }
    }

    /**
     * The stash and reflog controls are null-checked; the branch, remote and agent controls are
     * passed to isDirty directly.
     */
    private boolean hasPendingUpdates() {
        Control stashControl = stashPanel.getControl();
        Control reflogControl = reflogPanel.getControl();
        Control agentControl = agentPanel.getControl();
        return GraphicsState.isDirty(branchPanel.getControl())
            || GraphicsState.isDirty(remotePanel.getControl())
            || stashControl != null && GraphicsState.isDirty(stashControl)
            || reflogControl != null && GraphicsState.isDirty(reflogControl)
            || GraphicsState.isDirty(agentControl);
    }

    /**
     * A null snapshot gives a null location and project. Raising updateDepth keeps any resulting
     * panel callbacks from triggering saves.
     */
    private void updateLists(boolean updateRef) {
        updateDepth++;
        try {
            final GraphSelection selection = getSelection();
            final RepoSnapshot newSelection = selection.getSnapshot();

            final RepoLocation location = newSelection != null ? newSelection.getLocation() : null;
            final ProjectInfo project = newSelection != null ? newSelection.getProject() : null;
            statusModel.update(selection.getNodes(), location, project, updateRef);
        } finally {
            updateDepth--;
        }
    }

    private void applyWorkingTree(@Nullable WorkingTreeStatus wtStatus) {
        diffPanel.setStatus(wtStatus);
    }

    /**
     * Pushes the working-tree selection to both the commit panel and the details panel under a
     * raised updateDepth, so their callbacks are ignored.
     */
    private void refreshDetails() {
        updateDepth++;
        try {
            final WorkingTreeSelection selection = wtPanel.getSelection();
            wtCommitPanel.setSelection(selection);
            commitPanel.setSelection(selection);
        } finally {
            updateDepth--;
        }
    }

    /**
     * Raises updateDepth while the graph-files model takes the new selection.
     */
    private void refreshGraphFiles() {
        updateDepth++;
        try {
            final GraphFilesSelection selection = graphFilesPanel.getSelection();
            graphFilesModel.setSelection(selection);
        } finally {
            updateDepth--;
        }
    }

    /**
     * Raises updateDepth while the stash panel restores the saved state, so its change listener
     * does not re-filter or save.
     */
    private void refreshStash() {
        updateDepth++;
        try {
            stashPanel.restore(viewStateStore.getSnapshot());
        } finally {
            updateDepth--;
        }
    }

    /**
     * Fails with IllegalStateException during a programmatic update. The reflog selection is not
     * part of the captured state here.
     */
    private void saveViewState(boolean viewStateChanged) {
        Preconditions.checkState(updateDepth == 0);
        viewStateStore.captureState(getSelection(), branchPanel.getRefList(),
            remotePanel.getRefList(), stashPanel.getSelection(),
            viewStateChanged);
        viewStateStore.save();
    }

    /**
     * Restores the saved ref selections, then skips the filter rebuild when the new range covers
     * the same lines. For example, oldLines {3, 4} with the new range also giving {3, 4} returns
     * early. An empty set, or a null new range compared to a non-null set, always rebuilds.
     */
    private void applyFilter(@NotNull Set oldLines) {
        Preconditions.checkState(updateDepth == 0);
        final RepoSnapshot newSelection = selectionModel.getSnapshot();

        viewStateStore.restoreRefSelections(branchPanel.getRefList(),
            remotePanel.getRefList(),
            stashPanel.getSelection(),
            reflogPanel.getSelection());
        if (oldLines.size() >= 1) {
            final LineRange newRange = viewStateStore.getRange();
            if (Objects.equals(oldLines,
                newRange != null ? newSelection.getLines(newRange) : null)) {
                return;
            }
        }
        graphPanel.invalidateFilter();
        graphPanel.updateFilter();
    }

    /**
     * Applies a pending mode from the view state only while active; with no pending mode, nothing
     * changes.
     */
    private void applyCurrentMode() {
        if (!active) {
            return;
        }
        final RepoMode mode = viewStateStore.getPendingMode();
        if (mode != null) {
            setMode(mode, null);
        }
    }

    /**
     * A null mode fails checkState. Agent mode falls back to history when the license lacks the
     * agent feature. Re-selecting the current mode only refreshes the window and optional page; a
     * real change also updates the graph's mode and filter.
     */
    private void setMode(@Nullable RepoMode newMode, @Nullable RepoPage newPage) {
        Preconditions.checkState(newMode != null);

        if (newMode == RepoMode.agent && !appContext.getLicense().getFeatures().isAgentAvailable()) {
            newMode = RepoMode.history;
        }
        // With the same mode and a null page, no page is dispatched, so the visible page stays as
        // it is.
        if (newMode == currentMode) {
            repoWindow.setMode(currentMode);
            if (newPage != null) {
                dispatchPageMode(newPage);
            }
            repoWindow.updateLayout();
            return;
        }

        currentMode = newMode;

        repoWindow.setMode(currentMode);
        repoWindow.updateLayout();

        graphPanel.setMode(currentMode);
        graphPanel.updateFilter();

        dispatchPageMode(newPage);
    }

    /**
     * The refs, stashes and reflog modes share the history page logic. The Java 21 case null,
     * default makes a null or unknown mode throw.
     */
    private void dispatchPageMode(@Nullable RepoPage newPage) {
        switch (currentMode) {
            case wt:
                showWtPage(newPage);
                break;
            case history:
                showHistoryPage(newPage);
                break;
            case refs:
                showHistoryPage(newPage);
                break;
            case stashes:
                showHistoryPage(newPage);
                break;
            case reflog:
                showHistoryPage(newPage);
                break;
            case agent:
                showAgentPage(newPage);
                break;
            case null, default:
                throw new UncheckedException();
        }
    }

    /**
     * An explicit page also updates the remembered choice in wtFilesState. A null page reuses that
     * choice. Any page other than files or commit throws.
     */
    private void showWtPage(@Nullable RepoPage newPage) {
        Preconditions.checkState(currentMode == RepoMode.wt);

        if (newPage != null) {
            if (newPage == RepoPage.wtFiles) {
                wtFilesState.selectFiles();
                wtPanel.activate();
            } else if (newPage == RepoPage.commit) {
                wtFilesState.selectCommit();
                wtCommitPanel.show();
            } else {
                throw new UnexpectedValueException("unexpected " + newPage);
            }
        } else {
            if (wtFilesState.isFilesSelected()) {
                wtPanel.show();
            } else {
                wtCommitPanel.show();
            }
        }
    }

    /**
     * The precondition rejects working-tree and agent pages before the switch. The branches page
     * shows the branch panel in history mode and the remote panel in refs, stashes or reflog. With
     * no page, refs shows the remote panel and the other modes show the graph.
     */
    private void showHistoryPage(@Nullable RepoPage newPage) {
        Preconditions.checkState(newPage == null
            || newPage == RepoPage.graph
            || newPage == RepoPage.graphFiles
            || newPage == RepoPage.branches);

        if (newPage != null) {
            switch (newPage) {
                case graph:
                    graphPanel.show();
                    break;
                case branches:
                    if (currentMode == RepoMode.history) {
                        branchPanel.show();
                    } else {
                        remotePanel.show();
                    }
                    break;
                case graphFiles:
                    graphFilesPanel.show();
                    break;
                default:
                    throw new UnexpectedValueException("unexpected " + newPage);
            }
        } else {
            if (currentMode == RepoMode.refs) {
                remotePanel.show();
            } else {
                graphPanel.show();
            }
        }
    }

    /**
     * Agent mode has no sub-pages, so any non-null page fails the check.
     */
    private void showAgentPage(@Nullable RepoPage newPage) {
        Preconditions.checkState(newPage == null);
        agentPanel.show();
    }

    /**
     * Reads the credentials and modeController fields, so it may run only after the constructor
     * has assigned them. The task context is passed in two parameter positions.
     */
    @NotNull
    private PollTimer createPollTimer(final @NotNull TaskContext task, final @NotNull AppContext context) {
        return new PollTimer(new PollTimerCallback(this),
            context.getMessageBus(),
            task,
            task,
            context.getNetworkService(),
            credentials,
            context.getProxySettings(),
            context.getHostingAccounts(),
            context.getRepoRegistry(),
            context.getCommitFormatter(),
            context.getEventLog(),
            context.getScheduler(),
            modeController.getPollScheduler());
    }

    /**
     * Forces a silent reload with an empty selection. Commands, the agent panel and RefreshBinder
     * use it after they change the repository.
     */
    final void refreshSelection() {
        updateSelection(true, Set.of(), ReloadMode.SILENT);
    }

    @NotNull
    private static CommandBridge createBridge(@NotNull GraphPanel graphPanel) {
        return new GraphCommandBridge(graphPanel);
    }
}

/*
 * Agent tab that places a sessions pane and a conversation pane side by side in a split, both
 * driven by one AgentPanel. Each show method records the repository and refresher, pushes the
 * repository to the panel through syncSplit, shows the content, and then shows or hides the tab.
 * The panel and the reveal dispatcher read currentRepo lazily through suppliers. refreshSession,
 * which the panel and the path filter call back into, uses the stored refresher. After dispose,
 * getAgentPanel fails and syncSplit and refreshSession do nothing.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tab that shows the agent sessions next to the selected conversation.
 */
public final class AgentsTab extends TabBase {
    @NotNull
    private final ServiceHub hub;
    @NotNull
    private final SessionSelection sessionStore;
    @NotNull
    private final AgentStore agentStore;
    @NotNull
    private final TaskRunner taskRunner;
    /**
     * Repository of the content shown last; null until a show method runs.
     */
    @Nullable
    private RepoHandle currentRepo;
    /**
     * Refresher given with the content shown last; when null, refreshSession does nothing.
     */
    @Nullable
    private SessionRefresher sessionRefresher;
    /**
     * Created in createContent and cleared in dispose.
     */
    @Nullable
    private AgentPanel agentPanel;

    AgentsTab(@NotNull ServiceHub hub,
              @NotNull SessionSelection sessionStore,
              @NotNull TabHost host,
              @NotNull AgentStore agentStore,
              @NotNull TaskRunner taskRunner) {
        super(host, "agents");
        // hub, agentStore and taskRunner, which createContent reads, are assigned before
        // buildUi().
        this.hub = hub;
        this.sessionStore = sessionStore;
        this.agentStore = agentStore;
        this.taskRunner = taskRunner;
        setTitle("Agent");
        buildUi();
    }

    @Override
    @NotNull
    protected Control createContent(@NotNull Composite parent) {
        ButtonStyle style = ButtonStyle.create();
        Composite root = Layouts.createPane(parent);
        SplitPane split = new SplitPane(root, SWT.HORIZONTAL);
        Composite sessionsPane = Layouts.createPane(split);
        Composite conversationPane = Layouts.createPane(split);
        // Weights are restored before the resize listener is added; every later resize of the
        // sessions pane writes the current weights back to settings.
        applyWeights(split);
        sessionsPane.addListener(SWT.Resize, event -> saveWeights(split));
        PathFilter filter = createPathFilter();
        // The dispatcher and the panel get () -> currentRepo rather than its value, which is still
        // null here, so they always see the repository shown last.
        RevealDispatcher revealer = new RevealDispatcher(
                () -> currentRepo,
                hub.getExecutor(),
                taskRunner,
                new AgentRevealSink(this, getHost())
        );
        agentPanel = new AgentPanel(
                hub,
                hub.getTheme(),
                sessionsPane,
                conversationPane,
                "ai.agent.frame.conversationSplit",
                filter,
                this::onLayoutChanged,
                agentStore,
                revealer,
                () -> currentRepo,
                this::isShown,
                this::isDisposed,
                this::refreshSession,
                this::syncSplit,
                () -> {
                },
                getHost(),
                split
        );
        agentPanel.applyStyle(style);
        // finish() is called only after the panel has applied the style.
        style.finish();
        ColumnBinder.forComposite(sessionsPane).attach(agentPanel.getSessionsView());
        ColumnBinder.forComposite(conversationPane).attach(agentPanel.getConversationView());
        PanelLayout layout = LayoutRegistry.getInstance().getLayout();
        GridLayoutBuilder builder = GridLayoutBuilder.of(root);
        builder.addCell(layout.left);
        builder.nextRow();
        builder.addCell(layout.right);
        builder.addFullRow(layout.top);
        builder.endRow();
        builder.addFullRow(layout.bottom);
        builder.addSpan(split, 1, 1);
        return root;
    }

    @Override
    @Nullable
    protected Control createOptionalControl(@NotNull Shell shell) {
        return null;
    }

    @Override
    protected void dispose() {
        // The panel is nulled after disposal so that later syncSplit and refreshSession calls skip
        // it and getAgentPanel fails instead of returning a disposed panel.
        if (agentPanel != null) {
            agentPanel.dispose();
            agentPanel = null;
        }

        super.dispose();
    }


    final void showSession(@NotNull RepoHandle repo,
                           @NotNull AgentBackend backend,
                           @NotNull List<? extends SessionItem> items,
                           @Nullable RefName option,
                           @Nullable SessionRefresher refresher) {
        this.currentRepo = repo;
        this.sessionRefresher = refresher;
        // syncSplit runs first, so the panel already has the new repository when showSession is
        // called on it.
        syncSplit();
        getAgentPanel().showSession(backend, items, option);
        updateVisibility();
    }

    final void showSnapshot(@NotNull LiveAgentRun run,
                            @Nullable SessionRefresher refresher) {
        AgentSessionRecord record = run.getRecord();
        // Throws IllegalStateException before any field changes when the record has no
        // AgentRunData; otherwise the repository comes from the run data.
        AgentRunData data = requireRunData(record);
        this.currentRepo = data.root();
        this.sessionRefresher = refresher;
        syncSplit();
        getAgentPanel().showSnapshot(run);
        updateVisibility();
    }

    private void showEntry(@NotNull RepoHandle repo, @NotNull AgentEntry entry,
                            @Nullable SessionRefresher refresher) {
        this.currentRepo = repo;
        this.sessionRefresher = refresher;
        syncSplit();
        getAgentPanel().showEntry(entry);
        updateVisibility();
    }


    private void updateVisibility() {
        if (isShown()) {
            show();
        } else {
            hide();
        }
    }

    private void syncSplit() {
        if (agentPanel != null) {
            agentPanel.update(hub.getProjectContext(), currentRepo);
        }
    }

    private void refreshSession() {
        SessionRefresher refresher = this.sessionRefresher;
        RepoHandle repo = this.currentRepo;
        // The fields are read once into locals; nothing happens before a show call has set both,
        // or after dispose.
        if (refresher == null || repo == null || agentPanel == null) {
            return;
        }
        refresher.refresh(repo);
    }

    private void onLayoutChanged() {
        // Unlike updateVisibility, this only shows the tab and never hides it.
        if (isShown()) {
            show();
        }
    }

    @NotNull
    AgentPanel getAgentPanel() {
        return Preconditions.checkNotNull(agentPanel);
    }

    public @NotNull NoteStore getNoteStore() {
        return agentStore.getRuntime().getNoteStore();
    }

    @NotNull
    private PathFilter createPathFilter() {
        TaskScheduler scheduler = new TaskScheduler(hub.getTaskBackend(), false, getHost());
        PathAcceptor acceptor = new PathAcceptor(this);
        // The path-change callback ignores its four arguments and runs refreshSession through
        // EdtRunner.runOnUi with the host shell.
        return new PathFilter(
                acceptor,
                scheduler,
                sessionStore,
                hub.getExecutor(),
                this,
                (oldPath, newPath, isDir, isLink) -> EdtRunner.runOnUi(this::refreshSession, getHost().shell)
        );
    }

    private void applyWeights(@NotNull SplitPane split) {
        // The defaults 1 and 4 give the sessions pane one fifth of the width when nothing has been
        // saved.
        split.setWeights(new int[]{
                hub.getSettings().getInt("ai.agent.frame.sessionsWeight", 1),
                hub.getSettings().getInt("ai.agent.frame.conversationWeight", 4)
        });
    }

    private void saveWeights(@NotNull SplitPane split) {
        if (split.isDisposed()) {
            return;
        }
        int[] weights = split.getWeights();
        // Weights are saved only for exactly two panes, matching the two settings keys.
        if (weights.length != 2) {
            return;
        }
        hub.getSettings().putInt("ai.agent.frame.sessionsWeight", weights[0]);
        hub.getSettings().putInt("ai.agent.frame.conversationWeight", weights[1]);
    }

    @NotNull
    private static AgentRunData requireRunData(@NotNull AgentSessionRecord record) {
        // Any runData that is not AgentRunData, null included, ends in IllegalStateException.
        if (record.runData() instanceof AgentRunData data) {
            return data;
        }
        throw new IllegalStateException("Agent snapshot requires SgAgentConversation context.");
    }


}

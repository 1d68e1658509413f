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
    private final ServiceHub context;
    @NotNull
    private final SessionSelection sessionStore;
    @NotNull
    private final AgentStore agentStore;
    @NotNull
    private final TaskRunner taskRunner;
    @Nullable
    private RepoHandle currentSession;
    @Nullable
    private SessionRefresher sessionRefresher;
    @Nullable
    private AgentPanel splitView;

    AgentsTab(@NotNull ServiceHub context,
              @NotNull SessionSelection sessionStore,
              @NotNull TabHost host,
              @NotNull AgentStore agentStore,
              @NotNull TaskRunner taskRunner) {
        super(host, "agents");
        this.context = context;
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
        applyWeights(split);
        sessionsPane.addListener(SWT.Resize, event -> saveWeights(split));
        PathFilter filter = createAgentView();
        RevealDispatcher revealer = new RevealDispatcher(
                () -> currentSession,
                context.getExecutor(),
                taskRunner,
                new TranscriptSink(this, getHost())
        );
        splitView = new AgentPanel(
                context,
                context.getTheme(),
                sessionsPane,
                conversationPane,
                "ai.agent.frame.conversationSplit",
                filter,
                this::onLayoutChanged,
                agentStore,
                revealer,
                () -> currentSession,
                this::isShown,
                this::isDisposed,
                this::refreshSession,
                this::syncSplit,
                () -> {
                },
                getHost(),
                split
        );
        splitView.applyStyle(style);
        style.finish();
        ControlBinder2.forComposite(sessionsPane).attach(splitView.getSessionsView());
        ControlBinder2.forComposite(conversationPane).attach(splitView.getConversationView());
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
        if (splitView != null) {
            splitView.dispose();
            splitView = null;
        }

        super.dispose();
    }


    final void showSession(@NotNull RepoHandle session,
                           @NotNull AgentBackend backend,
                           @NotNull List items,
                           @Nullable RefName option,
                           @Nullable SessionRefresher refresher) {
        this.currentSession = session;
        this.sessionRefresher = refresher;
        syncSplit();
        getSplitView().showSession(backend, items, option);
        updateVisibility();
    }

    final void showSnapshot(@NotNull ChangeSource changeSource,
                            @Nullable SessionRefresher refresher) {
        AgentSessionRecord record = changeSource.getRecord();
        AgentRunData data = requireConversation(record);
        this.currentSession = data.root();
        this.sessionRefresher = refresher;
        syncSplit();
        getSplitView().showSnapshot(changeSource);
        updateVisibility();
    }

    private void showEntry(@NotNull RepoHandle session, @NotNull AgentEntry entry,
                            @Nullable SessionRefresher refresher) {
        this.currentSession = session;
        this.sessionRefresher = refresher;
        syncSplit();
        getSplitView().showEntry(entry);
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
        if (splitView != null) {
            splitView.update(context.getProjectContext(), currentSession);
        }
    }

    private void refreshSession() {
        SessionRefresher refresher = this.sessionRefresher;
        RepoHandle session = this.currentSession;
        if (refresher == null || session == null || splitView == null) {
            return;
        }
        refresher.refresh(session);
    }

    private void onLayoutChanged() {
        if (isShown()) {
            show();
        }
    }

    @NotNull
    AgentPanel getSplitView() {
        return Preconditions.checkNotNull(splitView);
    }

    public @NotNull NoteStore getNoteStore() {
        return agentStore.getRuntime().getNoteStore();
    }

    @NotNull
    private PathFilter createAgentView() {
        TaskScheduler scheduler = new TaskScheduler(context.getTaskBackend(), false, getHost());
        PathAcceptor filter = new PathAcceptor(this);
        return new PathFilter(
                filter,
                scheduler,
                sessionStore,
                context.getExecutor(),
                this,
                (oldPath, newPath, isDir, isLink) -> EdtRunner.runOnUi(this::refreshSession, getHost().shell)
        );
    }

    private void applyWeights(@NotNull SplitPane split) {
        split.setWeights(new int[]{
                context.getSettings().getInt("ai.agent.frame.sessionsWeight", 1),
                context.getSettings().getInt("ai.agent.frame.conversationWeight", 4)
        });
    }

    private void saveWeights(@NotNull SplitPane split) {
        if (split.isDisposed()) {
            return;
        }
        int[] weights = split.getWeights();
        if (weights.length != 2) {
            return;
        }
        context.getSettings().putInt("ai.agent.frame.sessionsWeight", weights[0]);
        context.getSettings().putInt("ai.agent.frame.conversationWeight", weights[1]);
    }

    @NotNull
    private static AgentRunData requireConversation(@NotNull AgentSessionRecord record) {
        if (record.runData() instanceof AgentRunData data) {
            return data;
        }
        throw new IllegalStateException("Agent snapshot requires SgAgentConversation context.");
    }


}

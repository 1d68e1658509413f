package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AgentPanel {
	private static final int REFRESH_INTERVAL_MS = 500;
	private final @NotNull ServiceHub hub;
	private final @NotNull String splitKey;
	private final @NotNull PathFilter pathFilter;
	private final @NotNull AgentStore agentStore;
	private final @NotNull Supplier<RepoHandle> repoSupplier;
	private final @NotNull BooleanSupplier isDisposed;
	private final @NotNull Runnable onLayoutChanged;
	private final @NotNull Context context;
	private final @NotNull SessionStore sessionStore = new SessionStore();
	private final @NotNull AgentSessionsPanel sessionsPanel;
	private final @NotNull DeleteSessionAction deleteAction;
	private final @NotNull Composite conversationView;
	private final @NotNull SashForm conversationSplit;
	private final @NotNull OutputView outputView;
	final @NotNull PromptEditor promptField;
	private final @NotNull Button runButton;
	private final @NotNull SpeechInputController speechInput;
	private final @NotNull TimedRefreshJob refreshJob;
	private @Nullable AgentBackend backend;
	private @Nullable String conversationId;
	private @Nullable ChangeSource liveRun;
	private long liveStartedAt;

	AgentPanel(@NotNull ServiceHub hub, @NotNull Theme theme, @NotNull Composite sessionsPane, @NotNull Composite conversationPane,
	           @NotNull String splitKey, @NotNull PathFilter pathFilter, @NotNull Runnable onLayoutChanged,
	           @NotNull AgentStore agentStore, @NotNull RevealListener revealer, @NotNull Supplier<RepoHandle> repoSupplier,
	           @NotNull BooleanSupplier isShown, @NotNull BooleanSupplier isDisposed, @NotNull Runnable refresh,
	           @NotNull Runnable syncSplit, @NotNull Runnable onDeleted, @NotNull TabHost host, @NotNull SplitPane split) {
		this.hub = hub;
		this.splitKey = splitKey;
		this.pathFilter = pathFilter;
		this.agentStore = agentStore;
		this.repoSupplier = repoSupplier;
		this.isDisposed = isDisposed;
		this.onLayoutChanged = onLayoutChanged;
		this.context = new Context(host.shell);
		sessionsPanel = new AgentSessionsPanel(hub, new DateFormats2(), sessionsPane, this::newConversation,
				() -> repoSupplier.get() != null);
		sessionsPanel.addSelectionListener(reason -> onSessionSelected());
		deleteAction = new DeleteSessionAction(sessionStore, repoSupplier, hub, isDisposed, sessionsPanel, pathFilter, onDeleted,
				this::reloadSessions, context);
		sessionsPanel.addTab(deleteAction);

		conversationView = new Composite(conversationPane, SWT.NONE);
		conversationView.setLayout(new org.eclipse.swt.layout.FillLayout());
		conversationSplit = new SashForm(conversationView, SWT.VERTICAL);
		outputView = new OutputView(conversationSplit, context, hash -> revealer.reveal(new CommitId(hash)));
		final Composite promptArea = new Composite(conversationSplit, SWT.NONE);
		promptArea.setLayout(new GridLayout(2, false));
		promptField = new PromptEditor(promptArea, this::updateControls);
		final Composite buttons = new Composite(promptArea, SWT.NONE);
		buttons.setLayout(new GridLayout(1, true));
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		runButton = Layouts.createButton(false, buttons);
		runButton.setText("Run");
		runButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		runButton.addListener(SWT.Selection, e -> runAction());
		speechInput = new SpeechInputController(hub, context, promptField.getControl(), buttons,
				text -> new InsertTextAction(this, "Insert", text).run(), this::updateControls, () -> "Agent", isDisposed);
		speechInput.getContainer().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		conversationSplit.setWeights(hub.getSettings().getInt(splitKey + ".output", 3), hub.getSettings().getInt(splitKey + ".prompt", 1));
		promptArea.addListener(SWT.Resize, e -> {
			final int[] weights = conversationSplit.getWeights();
			hub.getSettings().putInt(splitKey + ".output", weights[0]);
			hub.getSettings().putInt(splitKey + ".prompt", weights[1]);
		});
		refreshJob = new TimedRefreshJob(this, REFRESH_INTERVAL_MS, true, conversationView);
		sessionsPanel.setConversations(agentStore.getRuntime().getAgents().getBackends());
		updateControls();
	}

	void applyStyle(@NotNull ButtonStyle style) {
		style.apply(runButton);
		speechInput.applyStyle(style);
	}

	@NotNull
	Control getSessionsView() {
		return sessionsPanel.getRoot();
	}

	@NotNull
	Control getConversationView() {
		return conversationView;
	}

	@NotNull
	Control getControl() {
		return conversationView;
	}

	@NotNull
	OutputView getOutputView() {
		return outputView;
	}

	@NotNull
	AgentSessionsPanel getSessionsPanel() {
		return sessionsPanel;
	}

	void update(@NotNull ProjectContext projectContext, @Nullable RepoHandle repo) {
		speechInput.configureTranscriber(repo);
		pathFilter.watch(repo == null || repo.getCommonRoot() == null ? null : AgentPaths.resolveAgentRoot(repo.getCommonRoot()));
		reloadSessions();
	}

	void showSession(@NotNull AgentBackend backend, @NotNull List items, @Nullable RunOption option) {
		if (this.backend == null) {
			this.backend = backend;
		}
		showItems((List<SessionItem>) items);
	}

	void showSnapshot(@NotNull ChangeSource changeSource) {
		liveRun = changeSource;
		liveStartedAt = System.currentTimeMillis();
		backend = changeSource.getRecord().getBackend();
		conversationId = changeSource.getRecord().getConversationId();
		reloadSessions();
		refreshState();
		refreshJob.start();
	}

	void showEntry(@NotNull AgentEntry entry) {
		newConversation(entry.agent());
	}

	void runAction() {
		final RepoHandle repo = repoSupplier.get();
		final String prompt = promptField.getTrimmedText();
		if (repo == null || backend == null || prompt == null || liveRun != null) {
			return;
		}
		final AgentBackend agent = backend;
		final String continued = conversationId;
		promptField.getTextWidget().setText("");
		(continued == null ? agentStore.submit(new AgentRunRequest(repo, agent, prompt)) : agentStore.resume(new ResumeRequest(repo, continued, prompt)))
				.whenComplete((run, failure) -> EdtRunner.runOnUi(() -> {
					if (run != null) {
						showSnapshot(run);
					}
					else {
						Dialogs.showError("sgAgentCliStartFailed", "Agent", "Could not start the agent.",
								AgentLauncher.describeError(failure.getCause() != null ? failure.getCause() : failure), false, context);
					}
				}, conversationView));
	}

	void refreshState() {
		final RepoHandle repo = repoSupplier.get();
		final ChangeSource live = liveRun;
		if (repo == null || conversationId == null) {
			outputView.setConversation(null, null);
			return;
		}
		final boolean running = live != null && live.getRecord().getState().isRunning();
		try {
			outputView.setConversation(agentStore.loadConversation(repo, conversationId, live, liveStartedAt),
					running ? live.getRecord().getRunId() : null);
		}
		catch (IOException e) {
			outputView.setConversation(null, null);
		}
		if (live != null && !running) {
			liveRun = null;
			refreshJob.stop();
			reloadSessions();
		}
		updateControls();
	}

	void dispose() {
		refreshJob.stop();
		pathFilter.stop();
		speechInput.dispose();
		sessionsPanel.dispose();
		conversationView.dispose();
	}

	private void newConversation(@NotNull AgentBackend backend) {
		this.backend = backend;
		conversationId = null;
		liveRun = null;
		refreshJob.stop();
		outputView.setConversation(null, null);
		reloadSessions();
		promptField.getTextWidget().setFocus();
	}

	private void reloadSessions() {
		final RepoHandle repo = repoSupplier.get();
		showItems(repo != null ? agentStore.loadSessions(repo) : List.of());
	}

	private void showItems(@NotNull List<? extends SessionItem> sessions) {
		final List<SessionItem> items = new ArrayList<>(sessions);
		if (conversationId != null && liveRun == null && items.stream().noneMatch(item -> item.getKind().equals(conversationId))) {
			conversationId = null;
			outputView.setConversation(null, null);
		}
		String selected = conversationId;
		if (conversationId == null && backend != null) {
			final PlaceholderItem placeholder = new PlaceholderItem(backend);
			items.addFirst(placeholder);
			selected = placeholder.getKind();
		}
		sessionsPanel.selectByIds(items, selected != null ? List.of(selected) : List.of());
		sessionsPanel.refreshTabs();
		updateSelection();
		updateControls();
		onLayoutChanged.run();
	}

	private void onSessionSelected() {
		updateSelection();
		final List<String> ids = sessionsPanel.getSelectedIds();
		if (!ids.isEmpty() && !ids.getFirst().equals(conversationId)) {
			conversationId = ids.getFirst();
			final ChangeSource live = agentStore.findLive(conversationId);
			liveRun = live;
			refreshState();
			if (live != null) {
				refreshJob.start();
			}
		}
		updateControls();
	}

	private void updateSelection() {
		final List<SessionRecord> selected = new ArrayList<>();
		final RepoHandle repo = repoSupplier.get();
		if (repo != null) {
			for (SessionRecord session : agentStore.loadSessions(repo)) {
				if (sessionsPanel.getSelectedIds().contains(session.getId())) {
					selected.add(session);
					backend = session.getBackend();
				}
			}
		}
		sessionStore.setSelectedSessions(selected);
		deleteAction.updateEnabled();
	}

	private void updateControls() {
		if (isDisposed.getAsBoolean() || runButton.isDisposed()) {
			return;
		}
		final boolean ready = repoSupplier.get() != null && backend != null;
		runButton.setEnabled(ready && liveRun == null && promptField.getTrimmedText() != null);
		speechInput.updateControls(ready, false);
	}
}

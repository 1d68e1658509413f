package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.syntevo.norterex.AppContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The agent tab's session list and conversation view. It shows a conversation, starts, resumes or
 * steers a run, and applies a session's changes. Run callbacks are handed to the UI thread through
 * EdtRunner before they touch any state.
 */
final class AgentPanel implements RunOpener {
	/**
	 * Period of the output refresh while a run is live.
	 */
	private static final int REFRESH_INTERVAL_MS = 500;
	private final @NotNull ServiceHub hub;
	private final @NotNull String splitKey;
	private final @NotNull PathFilter pathFilter;
	private final @NotNull AgentStore agentStore;
	private final @NotNull Supplier<RepoHandle> repoSupplier;
	final @NotNull BooleanSupplier isDisposed;
	final @NotNull AgentRunRegistry runs;
	private final @NotNull Runnable onLayoutChanged;
	private final @NotNull Context context;
	private final @NotNull SessionSelection sessionStore = new SessionSelection();
	private final @NotNull AgentSessionsPanel sessionsPanel;
	private final @NotNull DeleteSessionAction deleteAction;
	private final @NotNull Composite conversationView;
	private final @NotNull SashForm conversationSplit;
	private final @NotNull OutputView outputView;
	final @NotNull PromptEditor promptField;
	private final @NotNull Button runButton;
	private final @NotNull Button applyButton;
	private final @NotNull Button stopButton;
	private final @NotNull AgentRunAction runCommand;
	final @NotNull TabHost host;
	/**
	 * Conversations whose run finished while another conversation was shown. Selecting one removes
	 * it.
	 */
	private final @NotNull Set<String> unread = new HashSet<>();
	/**
	 * Keys of runs already shown, so a run reported both by openRun and by the submit future is
	 * opened only once.
	 */
	private final @NotNull Set<UUID> heardRuns = new HashSet<>();
	private final @NotNull Runnable runsHandler;
	private final @NotNull SpeechInputController speechInput;
	private final @NotNull TimedRefreshJob refreshJob;
	private final @NotNull Composite optionsArea;
	private @Nullable AgentRunOptions options;
	private @Nullable AgentBackend optionsBackend;
	private @Nullable ButtonStyle style;
	private @Nullable AgentBackend backend;
	private @Nullable String conversationId;
	private @Nullable LiveAgentRun liveRun;
	private @NotNull List<? extends SessionItem> shownSessions = List.of();
	/**
	 * When the live run was first shown, in epoch milliseconds. It is passed to loadConversation.
	 */
	private long liveStartedAt;
	private @Nullable Label toolbar;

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
		runs = agentStore.getRuntime().getRuns();
		this.onLayoutChanged = onLayoutChanged;
		this.context = new Context(host.shell);
		this.host = host;
		sessionsPanel = new AgentSessionsPanel(hub, new DateFormatProvider(), sessionsPane, this::newConversation,
				() -> repoSupplier.get() != null);
		sessionsPanel.addSelectionListener(reason -> onSessionSelected());
		deleteAction = new DeleteSessionAction(sessionStore, repoSupplier, hub, isDisposed, sessionsPanel, pathFilter, onDeleted,
				this::reloadSessions, context);
		sessionsPanel.addAction(deleteAction);

		conversationView = new Composite(conversationPane, SWT.NONE);
		conversationView.setLayout(new org.eclipse.swt.layout.FillLayout());
		conversationSplit = new SashForm(conversationView, SWT.VERTICAL);
		outputView = new OutputView(conversationSplit, context, hash -> revealer.reveal(new CommitId(hash)));
		final Composite promptArea = new Composite(conversationSplit, SWT.NONE);
		promptArea.setLayout(new GridLayout(2, false));
		optionsArea = new Composite(promptArea, SWT.NONE);
		optionsArea.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		promptField = new PromptEditor(promptArea, this::updateControls);
		final Composite buttons = new Composite(promptArea, SWT.NONE);
		buttons.setLayout(new GridLayout(1, true));
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		runButton = Layouts.createButton(false, buttons);
		runCommand = new AgentRunAction(this, "Run");
		runButton.setText(runCommand.getName());
		runButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		runButton.addListener(SWT.Selection, e -> runCommand.run());
		applyButton = Layouts.createButton(false, buttons);
		applyButton.setText("Apply");
		applyButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		applyButton.addListener(SWT.Selection, e -> applySelected());
		stopButton = Layouts.createButton(false, buttons);
		stopButton.setText("Stop");
		stopButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// updateControls enables Stop only while liveRun is set and running, so it is not null
		// here.
		stopButton.addListener(SWT.Selection, e -> agentStore.pause(new PauseRequest(liveRun.getRecord().getConversationId())));
		speechInput = new SpeechInputController(hub, context, promptField.getControl(), buttons,
				text -> new InsertTextAction(this, "Insert", text).run(), this::updateControls, () -> "Agent", isDisposed);
		speechInput.getContainer().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Split weights persist under splitKey with the suffixes .output and .prompt. Both default
		// to 1, an even split.
		conversationSplit.setWeights(hub.getSettings().getInt(splitKey + ".output", 1), hub.getSettings().getInt(splitKey + ".prompt", 1));
		// Moving the sash resizes the prompt area, so the weights are saved on every move.
		promptArea.addListener(SWT.Resize, e -> {
			final int[] weights = conversationSplit.getWeights();
			hub.getSettings().putInt(splitKey + ".output", weights[0]);
			hub.getSettings().putInt(splitKey + ".prompt", weights[1]);
		});
		refreshJob = new TimedRefreshJob(this, REFRESH_INTERVAL_MS, true, conversationView);
		// The returned handle removes the handler again in dispose. Finished runs are marked
		// unread on the UI thread.
		runsHandler = runs.addHandler(change -> {
			if (change.phase() == WorkflowChange.Phase.FINISHED) {
				EdtRunner.runOnUi(() -> markUnread(change.record().getConversationId()), conversationView);
			}
		});
		sessionsPanel.setBackends(agentStore.getRuntime().getAgents().getBackends());
		updateControls();
	}

	AgentPanel(@NotNull AppContext appContext, @NotNull ModeController modeController, @NotNull Repositories repositories,
	           @NotNull Composite area, @NotNull Composite toolbarArea, @NotNull DiffStyle diffStyle, @NotNull RepoSettings repoSettings,
	           @NotNull Runnable showAgent, @NotNull Runnable showHistory, @NotNull Consumer<CommitRef> reveal,
	           @NotNull Supplier<RepoLocation> location, @NotNull BooleanSupplier active, @NotNull BooleanSupplier disposed,
	           @NotNull Runnable refreshSelection, @NotNull Runnable refreshAgent, @NotNull UiContext uiContext,
	           @NotNull AgentFeatures features, @NotNull AgentState state) {
		final AgentsTab agents = appContext.getAgentsTab();
		final AgentPanel tabPanel = agents.getAgentPanel();
		final SplitPane split = new SplitPane(area, SWT.HORIZONTAL);
		final Composite sessionsPane = Layouts.createPane(split);
		final Composite conversationPane = Layouts.createPane(split);
		split.setWeights(1, 3);
		// The statements before this(...) only build the panes. They cannot touch this before the
		// call.
		this(tabPanel.hub, appContext.getTheme(), sessionsPane, conversationPane, "ai.agent.repo.conversationSplit", tabPanel.pathFilter,
				() -> area.layout(true, true), tabPanel.agentStore, commit -> reveal.accept(new CommitRef(commit)), repoHandles(location),
				active, disposed, refreshSelection, refreshAgent, refreshAgent, agents.getHost(), split);
		// The style must be applied to the buttons before finish is called.
		final ButtonStyle style = ButtonStyle.create();
		applyStyle(style);
		style.finish();
		toolbar = new Label(toolbarArea, SWT.NONE);
		toolbar.setText("Agent");
	}

	@NotNull
	private static Supplier<RepoHandle> repoHandles(@NotNull Supplier<RepoLocation> location) {
		// One handle per repository root, opened on first request and then reused. If opening
		// fails, computeIfAbsent records nothing, so the caller gets null and the next call tries
		// again.
		final Map<Path, RepoHandle> handles = new ConcurrentHashMap<>();
		return () -> {
			final RepoLocation current = location.get();
			return current == null ? null : handles.computeIfAbsent(current.root(), root -> {
				try {
					return RepoHandle.open(root);
				}
				catch (IOException e) {
					return null;
				}
			});
		};
	}

	@NotNull
	Collection<ViewContribution> getContributions() {
		return List.of();
	}

	/**
	 * Acts only while a run is live. It inserts the ids of the revision items, separated by
	 * spaces, into the prompt and skips other items. It returns whether the request was handled.
	 */
	boolean handleDiff(@NotNull List items, @Nullable Object payload, @NotNull DiffTarget target) {
		if (liveRun == null) {
			return false;
		}
		final StringJoiner ids = new StringJoiner(" ");
		for (Object item : items) {
			if (item instanceof RevisionItem revision) {
				ids.add(revision.commitId());
			}
		}
		new InsertTextAction(this, "Insert", ids.toString()).run();
		return true;
	}

	void update(@NotNull RepoMode mode, @NotNull Runnable showHistory, @Nullable RepoLocation location) {
		// Agent mode without a repository location falls back to history.
		if (mode == RepoMode.agent && location == null) {
			showHistory.run();
		}
		update(hub.getProjectContext(), repoSupplier.get());
	}

	@Nullable
	Control getToolbarControl() {
		return toolbar;
	}

	@NotNull
	RepoMode restoreMode(@NotNull ViewStateStore store) {
		final RepoMode mode = store.getPendingMode();
		store.setPendingMode(mode);
		// With no pending mode stored, the mode is history.
		return mode != null ? mode : RepoMode.history;
	}

	void show() {
		reloadSessions();
		promptField.getTextWidget().setFocus();
	}

	void applyStyle(@NotNull ButtonStyle style) {
		this.style = style;
		style.apply(runButton);
		style.apply(applyButton);
		style.apply(stopButton);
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
		// Null is passed when there is no repository or no common root.
		pathFilter.watch(repo == null || repo.getCommonRoot() == null ? null : AgentPaths.resolveAgentRoot(repo.getCommonRoot()));
		reloadSessions();
	}

	void showSession(@NotNull AgentBackend backend, @NotNull List<? extends SessionItem> items, @Nullable RefName option) {
		// An already chosen backend is kept; the given one is used only when none is set.
		if (this.backend == null) {
			this.backend = backend;
		}
		showItems(items);
	}

	/**
	 * Makes the run the shown conversation, records its key, start time, backend and id, then
	 * starts the periodic refresh.
	 */
	void showSnapshot(@NotNull LiveAgentRun run) {
		heardRuns.add(run.getKey());
		liveRun = run;
		liveStartedAt = System.currentTimeMillis();
		backend = run.getRecord().getBackend();
		conversationId = run.getRecord().getConversationId();
		run.addListener(new RunReplacedListener(this, run, new AtomicBoolean(), new CompletableFuture<>(), this::refreshState));
		reloadSessions();
		refreshState();
		refreshJob.start();
	}

	@Override
	public void openRun(@NotNull RunSource source) {
		source.subscribe(new RunCallback() {
			@Override
			public void onResult(@NotNull RepoHandle handle, @NotNull AgentRunResult result) {
			}

			@Override
			public void onMessage(@NotNull LiveAgentRun run) {
				// Messages may arrive on any thread, so the checks run on the UI thread. A run is
				// shown only when no run is live, the panel is alive, the run is still running and
				// it belongs to the current repository root. heardRuns.add comes last, so a key is
				// recorded only when every other check passes.
				EdtRunner.runOnUi(() -> {
					final RepoHandle repo = repoSupplier.get();
					if (liveRun == null && !isDisposed.getAsBoolean() && run.getRecord().getState().isRunning() && repo != null
							&& run.getRunData() != null && run.getRunData().root().getRoot().equals(repo.getRoot()) && heardRuns.add(run.getKey())) {
						showSnapshot(run);
					}
				}, conversationView);
			}
		});
	}

	void showEntry(@NotNull AgentEntry entry) {
		newConversation(entry.agent());
	}

	/**
	 * Does nothing without a repository, a backend or a prompt. A live run is steered with the
	 * prompt. Otherwise a new conversation starts, or the shown one resumes.
	 */
	void runAction() {
		final RepoHandle repo = repoSupplier.get();
		final String prompt = promptField.getTrimmedText();
		if (repo == null || backend == null || prompt == null) {
			return;
		}
		final AgentBackend agent = backend;
		final String continued = conversationId;
		final CodexSettingsValues settings = options != null ? options.getValues() : null;
		// The prompt is cleared before sending, so a failed steer or start does not restore the
		// text.
		promptField.getTextWidget().setText("");
		if (liveRun != null) {
			try {
				liveRun.steer(prompt);
			}
			catch (IOException e) {
				Dialogs.showError("sgAgentCliSteerFailed", "Agent", "Could not send the prompt to the running agent.",
						AgentLauncher.describeError(e), false, context);
			}
			return;
		}
		(continued == null ? agentStore.submit(new AgentRunRequest(repo, agent, prompt, settings))
				: agentStore.resume(new ResumeRequest(repo, continued, prompt, settings)))
				.whenComplete((run, failure) -> EdtRunner.runOnUi(() -> {
					// A run already shown through openRun is not opened a second time.
					if (run != null) {
						if (!heardRuns.contains(run.getKey())) {
							showSnapshot(run);
						}
					}
					else {
						// On failure run is null, and the wrapped cause is shown when there is
						// one.
						Dialogs.showError("sgAgentCliStartFailed", "Agent", "Could not start the agent.",
								AgentLauncher.describeError(failure.getCause() != null ? failure.getCause() : failure), false, context);
					}
				}, conversationView));
	}

	/** Applies the agent's changes to the working tree of the conversation's repository. */
	void apply(@NotNull AgentBlock block, @NotNull SessionRecord session) {
		try {
			// The patch is fed to git apply on standard input. --allow-empty accepts a patch with
			// no changes. The session must have a repository.
			GitCommand.runWithInput(Objects.requireNonNull(session.repository()), block.patch(), "apply", "--allow-empty");
		}
		catch (IOException e) {
			Dialogs.showError("sgAgentApplyFailed", "Agent", "Could not apply the agent's changes.", AgentLauncher.describeError(e), false, context);
		}
	}

	/**
	 * Reachable only through the Apply button, which updateControls enables for exactly one
	 * selected session with a worktree.
	 */
	private void applySelected() {
		final SessionRecord session = sessionStore.getSelectedSessions().getFirst();
		final CommitId base = session.getBaseCommit();
		final RepoHandle repo = Objects.requireNonNull(repoSupplier.get());
		try {
			final Path worktree = AgentPaths.resolveWorkingDir(repo.getRoot(), repo.getCommonRoot(), session.getId(), true);
			// Marking untracked files intent-to-add makes them appear in the diff below. Without
			// this, files the agent created would be missing from the patch.
			GitCommand.run(worktree, "add", "--intent-to-add", "--all");
			// --binary keeps binary changes in a form git apply accepts. The diff is taken against
			// the base commit, or against HEAD when none is recorded.
			new ApplyAction(this, new AgentBlock(GitCommand.run(worktree, "diff", "--binary", base != null ? base.asString() : "HEAD")), session).run();
		}
		catch (IOException e) {
			Dialogs.showError("sgAgentApplyFailed", "Agent", "Could not read the agent's changes.", AgentLauncher.describeError(e), false, context);
		}
	}

	/**
	 * Any load failure shows an empty view. The run id is passed only while the run is running.
	 * Once the live run has stopped, live mode ends, the refresh stops and the list reloads.
	 */
	void refreshState() {
		final RepoHandle repo = repoSupplier.get();
		final LiveAgentRun live = liveRun;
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
		// Removes the run handler added in the constructor.
		runsHandler.run();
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
		// Options already built for this backend are reset to the provider's defaults. Otherwise
		// updateControls rebuilds them.
		if (options != null && backend == optionsBackend) {
			options.setValues(AgentSessionStore.mergeRequest(null, backend, agentStore.getRuntime().getConfigManager().getConfig(backend)).getSettings());
		}
		reloadSessions();
		promptField.getTextWidget().setFocus();
	}

	private void reloadSessions() {
		final RepoHandle repo = repoSupplier.get();
		// A session in the unread set is replaced by a copy whose last two flags are true.
		showItems(repo != null ? agentStore.loadSessions(repo).stream().map(session -> unread.contains(session.getId())
				? new SessionRecord(session.conversation(), session.repository(), session.live(), true, true) : session).toList() : List.of());
	}

	private void markUnread(@NotNull String id) {
		// The shown conversation is never marked. Also, add returns false for an id that is
		// already unread, which avoids a second reload.
		if (!id.equals(conversationId) && unread.add(id)) {
			reloadSessions();
		}
	}

	private void showItems(@NotNull List<? extends SessionItem> sessions) {
		final List<SessionItem> items = new ArrayList<>(sessions);
		shownSessions = items;
		// When no item matches the shown conversation and no run is live, the view is cleared.
		if (conversationId != null && liveRun == null && items.stream().noneMatch(item -> item.getKind().equals(conversationId))) {
			conversationId = null;
			outputView.setConversation(null, null);
		}
		String selected = conversationId;
		// With no conversation shown, a placeholder for the backend heads the list and is
		// selected. It stands for a new conversation.
		if (conversationId == null && backend != null) {
			final PlaceholderItem placeholder = new PlaceholderItem(backend);
			items.addFirst(placeholder);
			selected = placeholder.getKind();
		}
		sessionsPanel.selectByIds(items, selected != null ? List.of(selected) : List.of());
		sessionsPanel.refreshActions();
		updateSelection();
		updateControls();
		onLayoutChanged.run();
	}

	private void onSessionSelected() {
		updateSelection();
		final List<String> ids = sessionsPanel.getSelectedIds();
		// Selecting the placeholder while a conversation is open starts a new conversation for its
		// backend.
		if (sessionsPanel.isPlaceholderSelected() && conversationId != null && shownSessions.getFirst() instanceof PlaceholderItem placeholder) {
			newConversation(placeholder.backend());
		}
		// Only a changed selection loads a conversation, so reselecting the current one does
		// nothing.
		if (!ids.isEmpty() && !ids.getFirst().equals(conversationId)) {
			conversationId = ids.getFirst();
			if (unread.remove(conversationId)) {
				reloadSessions();
			}
			final LiveAgentRun live = agentStore.findLive(conversationId);
			liveRun = live;
			refreshState();
			// The options take the conversation's settings only when exactly one session is
			// selected.
			if (options != null && sessionStore.getSelectedSessions().size() == 1) {
				options.setValues(sessionStore.getSelectedSessions().getFirst().conversation().getSettings());
			}
			if (live != null) {
				refreshJob.start();
			}
		}
		updateControls();
	}

	/**
	 * The backend follows the last selected session in list order.
	 */
	private void updateSelection() {
		final List<SessionRecord> selected = new ArrayList<>();
		for (SessionItem item : shownSessions) {
			if (item instanceof SessionRecord session && sessionsPanel.getSelectedIds().contains(session.getId())) {
				selected.add(session);
				backend = session.getBackend();
			}
		}
		sessionStore.setSelectedSessions(selected);
		deleteAction.updateEnabled();
	}

	private void updateControls() {
		// Listeners can still call this after the widgets are disposed.
		if (isDisposed.getAsBoolean() || runButton.isDisposed()) {
			return;
		}
		final boolean ready = repoSupplier.get() != null && backend != null;
		runButton.setEnabled(runCommand.isEnabled() && ready && promptField.getTrimmedText() != null);
		stopButton.setEnabled(liveRun != null && liveRun.getRecord().getState().isRunning());
		// Apply needs no live run and exactly one selected session that has a worktree.
		applyButton.setEnabled(ready && liveRun == null && sessionStore.getSelectedSessions().size() == 1
				&& sessionStore.getSelectedSessions().getFirst().worktree());
		// Options are rebuilt only when the backend differs from the one they were built for.
		if (backend != optionsBackend) {
			showOptions();
		}
		if (options != null) {
			options.setEnabled(ready && liveRun == null);
		}
		speechInput.updateControls(ready, false);
	}

	/**
	 * Disposes the old option controls and builds new ones for the backend. A profile field
	 * appears only when the provider has profiles, and picking a profile loads its settings into
	 * the options.
	 */
	private void showOptions() {
		optionsBackend = backend;
		options = null;
		for (Control child : optionsArea.getChildren()) {
			child.dispose();
		}
		if (backend != null) {
			options = agentStore.getRuntime().getAgents().createRunOptions(backend,
					agentStore.getRuntime().getConfigManager().getConfig(backend), this::updateControls);
			final List<ProfileEntry> profiles = agentStore.getRuntime().getConfigManager().getProfileSource(backend).getEntries();
			final ProfileField profile = profiles.isEmpty() ? null : new ProfileField(this, "Profile", optionsArea);
			options.createControls(optionsArea);
			final FormLayout layout = new FormLayout(optionsArea);
			if (profile != null) {
				profile.setItems(profiles);
				profile.getCombo().addListener(SWT.Selection, e -> options.setValues(profile.getSelectedItem().getSettings().toValues()));
				layout.addField(profile);
				layout.addGap();
			}
			options.layoutControls(layout);
			layout.nextRow();
			if (style != null) {
				options.apply(style);
			}
		}
		// The parent is laid out again so the new controls get their sizes.
		optionsArea.getParent().layout(true, true);
	}
}

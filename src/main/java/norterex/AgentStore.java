package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AgentStore implements AgentService, RunSource {
	private final @NotNull AgentRuntime runtime;
	/**
	 * Starts and resumes run on virtual threads, one per task.
	 */
	private final @NotNull Executor runner = Executors.newVirtualThreadPerTaskExecutor();

	AgentStore(@NotNull AgentRuntime runtime) {
		this.runtime = runtime;
	}

	@NotNull
	AgentRuntime getRuntime() {
		return runtime;
	}

	@NotNull
	List<SessionRecord> loadSessions(@NotNull RepoHandle repo) {
		final List<SessionRecord> sessions = new ArrayList<>();
		final Path root = agentRoot(repo);
		// A missing agent root yields no stored sessions; a listing failure keeps what was read so
		// far, and noted sessions are still added.
		try (Stream<Path> dirs = root != null && Files.isDirectory(root) ? Files.list(root) : Stream.empty()) {
			for (Path dir : dirs.filter(Files::isDirectory).toList()) {
				// Directories whose conversation cannot be loaded are skipped.
				final ConversationRecord record = loadConversation(dir);
				if (record != null) {
					sessions.add(new SessionRecord(record, repo.getRoot(), findLive(record.getConversationId()) != null, false, false));
				}
			}
		}
		catch (IOException ignored) {
		}
		addNoted(repo, sessions);
		// Newest first.
		sessions.sort(Comparator.comparingLong(SessionRecord::getTimestamp).reversed());
		return sessions;
	}

	/** Adds the conversations the repository's git notes record that have no storage here, e.g. in a clone. */
	private void addNoted(@NotNull RepoHandle repo, @NotNull List<SessionRecord> sessions) {
		try (ClientEnvironment client = new ClientFactory().createClientEnvironment(repo)) {
			for (ContentKey ref : AgentSessionNotes.listAgents(new RefSnapshot(RefState.read(new Repository(repo.getRoot())), List.of())).refs().keySet()) {
				// A notes ref already covered by a stored session is skipped, so a conversation
				// never appears twice.
				if (sessions.stream().anyMatch(session -> ref.equals(AgentSessionNotes.notesRefOf(session.getId())))) {
					continue;
				}
				final String notesRef = "refs/notes/" + ref.getPath();
				// Each line of git notes list is "<note object> <annotated object>", so index 1 is
				// the first annotated commit; fewer than two tokens means the ref has no notes.
				final String[] listed = client.git(null, "notes", "--ref=" + notesRef, "list").strip().split("\\s+");
				if (listed.length < 2) {
					continue;
				}
				final CommitId commit = new CommitId(listed[1]);
				final Note note = new NoteWriter(client).read(NoteWriter.create(ref, commit, "agent", UUID.randomUUID()));
				final RestoredAgentSession restored = AgentSessionNotes.restoreAgent(new NoteCommit(commit, note), runtime.getAgents());
				if (restored != null) {
					// The commit time of the notes ref's tip, in seconds, scaled to milliseconds,
					// e.g. 1000 s becomes 1000000.
					final long time = Long.parseLong(client.git(null, "log", "-1", "--format=%ct", notesRef).strip()) * 1000;
					// Restored conversations are shown as completed, not live, with the provider's
					// default settings.
					sessions.add(new SessionRecord(new ConversationRecord(restored.conversationId(), note.getEntry().getText(), restored.backend(),
							runtime.getConfigManager().getConfig(restored.backend()).getDefaultSettings(), restored.sessionId(),
							RefName.parse(restored.executionBranch()), restored.managedWorktree(), restored.targetCommits(), RunState.COMPLETED, time),
							repo.getRoot(), false, false, false));
				}
			}
		}
		catch (DiffException | IOException e) {
			LoggerFactory.getLogger("norterex.agent.notes").warn("Could not read the Agent notes of " + repo.getRoot() + ": " + e.getMessage());
		}
	}

	@Nullable
	LiveAgentRun findLive(@NotNull String conversationId) {
		final LiveAgentRun live = runtime.getRuns().findByConversationId(conversationId) instanceof LiveAgentRun run ? run : null;
		// Only a run still in progress counts as live.
		return live != null && live.getRecord().getState().isRunning() ? live : null;
	}

	@Nullable
	Conversation loadConversation(@NotNull RepoHandle repo, @NotNull String conversationId, @Nullable LiveAgentRun live,
	                              long liveStartedAt) throws IOException {
		final List<AgentRun> runs = new ArrayList<>();
		String branch = null;
		final Path dir = repo.getCommonRoot() == null ? null : AgentPaths.resolveAgentDir(repo.getCommonRoot(), conversationId);
		if (dir != null && Files.isDirectory(dir)) {
			final AgentFileSystem storage = AgentPaths.openStorageFromPath(dir);
			final SessionState state = AgentSessionStore.loadSession(storage, runtime.getAgents());
			if (state != null) {
				branch = state.getConversation().getExecutionBranch().getName();
				for (RunRecord run : state.getRuns()) {
					// Stored runs from the live run's prompt index on are skipped, so the live run
					// is not listed twice.
					if (live != null && run.getPromptIndex() >= live.getRecord().getPromptIndex()) {
						continue;
					}
					final List<OutputLine> output = (List<OutputLine>) AgentSessionStore.readOutputLines(storage, run, LineFilter.IDENTITY);
					runs.add(TranscriptBuilder.toRun(run.getPromptIndex(), run.getState(), run.getPrompt(), run.getCommandLine(),
							run.getExecutionRootPath(), output, runtime.getAgents().create(run.getBackend()), run.getExitCode(),
							run.getSessionId(), run.getErrorMessage(), run.getBackend(), run.getSettings(), 0));
				}
			}
		}
		// The live run is added last, and its branch replaces the stored one.
		if (live != null) {
			final AgentSessionRecord record = live.getRecord();
			branch = record.getExecutionBranch().getName();
			runs.add(TranscriptBuilder.toRun(record.getPromptIndex(), record.getState(), record.getPrompt(), record.getCommandLine(),
					record.getExecutionRootPath(), record.getOutputLines(), live.getSession(), record.getExitCode(),
					record.getSessionId(), record.getErrorMessage(), record.getBackend(), record.getSettings(),
					record.getState().isRunning() ? System.currentTimeMillis() - liveStartedAt : 0));
		}
		// Null when neither storage nor a live run gives a single run.
		if (runs.isEmpty()) {
			return null;
		}
		return new Conversation(new ConversationData(conversationId, runs, false), runtime.getAgents(), branch);
	}

	@Nullable
	private ConversationRecord loadConversation(@NotNull Path dir) {
		try {
			return AgentSessionStore.loadConversation(AgentPaths.openStorageFromPath(dir), runtime.getAgents());
		}
		catch (IOException e) {
			return null;
		}
	}

	@Nullable
	private static Path agentRoot(@NotNull RepoHandle repo) {
		return repo.getCommonRoot() == null ? null : AgentPaths.resolveAgentRoot(repo.getCommonRoot());
	}

	@NotNull
	LiveAgentRun start(@NotNull RepoHandle repo, @NotNull AgentBackend agent, @NotNull String prompt, @Nullable SessionRecord previous,
	                   @Nullable CodexSettingsValues options, @NotNull Executor executor) throws IOException {
		// A new conversation gets a random id and a session branch created from HEAD; a resumed
		// one keeps its id, branch and agent session.
		final String conversationId = previous != null ? previous.getId() : UUID.randomUUID().toString();
		final AgentProviderConfig config = runtime.getConfigManager().getConfig(agent);
		final CodexSettingsValues settings = options != null ? options : config.getDefaultSettings();
		final CommitId head = new CommitId(GitCommand.run(repo.getRoot(), "rev-parse", "HEAD").strip());
		final RefName branch = previous != null ? previous.getBranch()
				: Objects.requireNonNull(AgentBranches.createSessionBranches(List.of(head), conversationId, true).branch());
		final String resumeSessionId = previous != null ? previous.getSessionId() : null;
		final AgentRunData runData = AgentRunData.create(repo, conversationId, agent, branch, List.of(head),
				previous == null ? !(config instanceof CodexConfig codex) || codex.isDedicatedWorktree() : previous.worktree());
		final AgentSession session;
		try {
			session = AgentRunFactory.buildSession(config, runtime.getAgents(), runtime.getProcessRunner(), runData.getWorktree(),
					repo.getCommonRoot(), prompt, settings,
					new ExecutionScope(branch.getBranchName()), previous != null ? RunMode.RESUME : RunMode.NEW, resumeSessionId, conversationId);
		}
		catch (ParseException e) {
			// Parse errors surface as IOException, the one checked failure callers of start
			// handle.
			throw new IOException(e.getMessage(), e);
		}
		final LiveAgentRun liveRun = AgentLauncher.startAgent(runtime.getRuns(), UUID.randomUUID(), AgentLocation.of(runData), session,
				prompt, settings, resumeSessionId, previous == null ? head : Files.isDirectory(runData.getWorktree()) ? null : previous.getBaseCommit(),
				previous == null, false, runtime.getAgents(), runtime.getAgents());
		// startAgent gives null while another run holds the conversation.
		if (liveRun == null) {
			throw new IOException("The conversation " + conversationId + " is in use.");
		}
		AgentLauncher.runAsync(executor, runtime.getRuns(), new ClientFactory(), false, liveRun, session);
		return liveRun;
	}

	@Nullable
	private SessionRecord findSession(@NotNull RepoHandle repo, @NotNull String conversationId) {
		for (SessionRecord session : loadSessions(repo)) {
			if (session.getId().equals(conversationId)) {
				return session;
			}
		}
		return null;
	}

	@Override
	public @NotNull CompletableFuture<LiveAgentRun> submit(@NotNull AgentRunRequest request) {
		return startAsync(request.repo(), request.prompt(), null, request.agent(), request.settings());
	}

	@Override
	public @NotNull CompletableFuture<LiveAgentRun> resume(@NotNull ResumeRequest request) {
		return startAsync(request.repo(), request.prompt(), request.conversationId(), null, request.settings());
	}

	@Override
	public void pause(@NotNull PauseRequest request) {
		cancel(request.conversationId());
	}

	@Override
	public void close(@NotNull CloseRequest request) {
		cancel(request.conversationId());
	}

	@Override
	public void addListener(@NotNull RunCallback listener) {
		runtime.getRuns().addHandler(change -> {
			// Only changes of conversations the registry still holds as a live run are passed on;
			// REMOVED changes therefore never arrive, as the run is dropped before they are sent.
			if (!(runtime.getRuns().findByConversationId(change.record().getConversationId()) instanceof LiveAgentRun run)) {
				return;
			}
			final AgentRunData data = run.getRunData();
			// A finished run is reported as a result only when it has run data; every other change
			// is a message.
			if (change.phase() == WorkflowChange.Phase.FINISHED && data != null) {
				listener.onResult(data.root(), new AgentRunResult(change.record().getExitCode()));
			}
			else {
				listener.onMessage(run);
			}
		});
	}

	@Override
	public void subscribe(@NotNull RunCallback callback) {
		addListener(callback);
	}

	private @NotNull CompletableFuture<LiveAgentRun> startAsync(@NotNull RepoHandle repo, @NotNull String prompt, @Nullable String continued,
	                                                            @Nullable AgentBackend agent, @Nullable CodexSettingsValues options) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				final SessionRecord previous = continued != null ? findSession(repo, continued) : null;
				// Resuming a conversation that cannot be found fails the future instead of
				// starting a new one.
				if (continued != null && previous == null) {
					throw new IOException("No conversation " + continued + " is stored.");
				}
				return start(repo, previous != null ? previous.getBackend() : agent, prompt, previous, options, runner);
			}
			catch (IOException e) {
				// Wrapped so the returned future completes exceptionally with the IOException as
				// cause.
				throw new CompletionException(e);
			}
		}, runner);
	}

	/**
	 * Pause and close both just cancel the running run; nothing happens when none is running.
	 */
	private void cancel(@NotNull String conversationId) {
		final LiveAgentRun live = findLive(conversationId);
		if (live != null) {
			live.cancel();
		}
	}
}

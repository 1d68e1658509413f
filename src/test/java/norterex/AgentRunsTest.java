/*
 * Runs the Dummy agent end to end on temporary git repositories. The tests launch a turn on a
 * managed branch and worktree, reload it after a restart, delete its storage in two phases, record
 * it as git notes and cancel it. runDummy builds the run data and a session, then registers a
 * handler that completes a future when that conversation's record is removed. It starts the run,
 * executes it on the calling thread through runAsync, and waits up to sixty seconds for the
 * removal. Each test builds its own runtime from the root settings node, and a second runtime
 * created later models a restart.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentRunsTest {

    /**
     * JUnit's static temporary directory, shared by the class, backs the home property for every
     * runtime created here.
     */
    @TempDir
    static Path home;

    private static String previousHome;

    @BeforeAll
    static void enableDummyAgent() {
        System.setProperty("debug.dummyAiAgent", "true");
        // Set before any test creates a runtime, because each test looks up the Dummy backend by
        // its id.
        previousHome = System.setProperty("norterex.home", home.toString());
    }

    @AfterAll
    static void restoreHome() {
        if (previousHome == null) {
            System.clearProperty("norterex.home");
        } else {
            System.setProperty("norterex.home", previousHome);
        }
    }

    /**
     * Also used by AgentServiceTest; leaves a repository on branch main with one commit, so HEAD
     * resolves.
     */
    static RepoHandle createRepository(Path dir) throws IOException {
        Files.createDirectories(dir);
        GitCommand.run(dir, "init", "-q", "-b", "main");
        // A local identity lets the commit succeed on machines with no global git user.
        GitCommand.run(dir, "config", "user.name", "t");
        GitCommand.run(dir, "config", "user.email", "t@t");
        Files.writeString(dir.resolve("file.txt"), "content\n");
        GitCommand.run(dir, "add", "file.txt");
        GitCommand.run(dir, "commit", "-q", "-m", "init");
        return RepoHandle.open(dir);
    }

    private static CommitId head(RepoHandle repo) throws IOException {
        // rev-parse prints the hash followed by a newline, which strip removes before wrapping.
        return new CommitId(GitCommand.run(repo.getRoot(), "rev-parse", "HEAD").strip());
    }

    /** Runs one Dummy turn through the launcher on a managed branch and worktree; returns the finished record. */
    private static AgentSessionRecord runDummy(AgentRuntime runtime, AgentRunRegistry runs, RepoHandle repo, String conversationId,
                                               String prompt) throws Exception {
        final AgentCatalog agents = runtime.getAgents();
        final AgentBackend dummy = agents.findBackend("dummy");
        assertNotNull(dummy);
        final AgentProviderConfig config = runtime.getConfigManager().getConfig(dummy);
        final CommitId base = head(repo);
        final AgentRunData data = AgentRunData.create(repo, conversationId, dummy,
                RefName.of("agent/" + conversationId.substring(0, 8)), List.of(base), true);
        final AgentSession session = agents.createSession(dummy, new LaunchRequest(config, data.getWorktree(), repo.getCommonRoot(),
                "Dummy", prompt, config.getDefaultSettings(), new ExecutionScope(data.getBranch().getName()), RunMode.NEW,
                null, conversationId), runtime.getProcessRunner());
        final CompletableFuture<AgentSessionRecord> removed = new CompletableFuture<>();
        // Registered before the run starts, so the removal cannot be missed; events for other
        // conversations are filtered out by the id check.
        runs.addHandler(change -> {
            if (change.phase() == WorkflowChange.Phase.REMOVED && change.record().getConversationId().equals(conversationId)) {
                removed.complete(change.record());
            }
        });
        final LiveAgentRun change = AgentLauncher.startAgent(runs, UUID.randomUUID(), AgentLocation.of(data), session, prompt,
                config.getDefaultSettings(), null, base, true, false, agents, agents);
        assertNotNull(change);
        // Only prompts starting with "Cancel" get this hook, which cancels at the first OUTPUT
        // update, so the turn is stopped after it has produced output.
        if (prompt.startsWith("Cancel")) {
            change.addListener(update -> {
                if (update.phase() == WorkflowChange.Phase.OUTPUT) {
                    change.cancel();
                }
            });
        }
        // Runnable::run makes runAsync execute the turn on this thread rather than on a pool; the
        // future below still limits the wait to sixty seconds.
        AgentLauncher.runAsync(Runnable::run, runs, new ClientFactory(), false, change, session);
        return removed.get(60, TimeUnit.SECONDS);
    }

    @Test
    void runsDummyAgentOnManagedBranchAndReopensAfterRestart(@TempDir Path dir) throws Exception {
        final RepoHandle repo = createRepository(dir.resolve("repo"));
        final AgentRuntime runtime = AgentRuntime.create(SettingsNode.root());
        final AgentRunRegistry runs = runtime.getRuns();
        final String id = UUID.randomUUID().toString();

        final AgentSessionRecord record = runDummy(runtime, runs, repo, id, "Hello\nagent");
        // If the state is not COMPLETED, the record's error message becomes the failure text.
        assertEquals(RunState.COMPLETED, record.getState(), record.getErrorMessage());
        // The Dummy turn makes no commits, so the managed branch still points at the starting
        // HEAD.
        assertEquals(head(repo).asString(), GitCommand.run(repo.getRoot(), "rev-parse", "refs/heads/agent/" + id.substring(0, 8)).strip());
        assertTrue(AgentLauncher.isRegisteredWorktree(RepositoryLocation.of(repo.getRoot()), record.getExecutionRootPath()));

        // A new runtime reading the same storage shows the conversation survives without any
        // in-memory state.
        final AgentRuntime restarted = AgentRuntime.create(SettingsNode.root());
        final AgentFileSystem storage = AgentPaths.openAgent(repo.getCommonRoot(), id);
        final SessionState state = AgentSessionStore.loadSession(storage, restarted.getAgents());
        assertNotNull(state);
        assertEquals("Hello\nagent", state.getConversation().getPrompt());
        assertEquals(RunState.COMPLETED, state.getConversation().getState());
        final List<?> lines = AgentSessionStore.readOutputLines(storage, state.getRuns().getFirst(), LineFilter.IDENTITY);
        // Output lines read back from disk must equal the lines the live record held.
        assertEquals(record.getOutputLines(), lines);
        assertTrue(lines.stream().anyMatch(line -> ((OutputLine) line).getText().contains("agent")));

        final String report = AgentReportFormatter.format(record, restarted.getAgents());
        // The report opens with the prompt section, then the output section starting with the
        // repository root.
        assertTrue(report.startsWith("## User Prompt\n\nHello\nagent\n\n## Agent Output\n\nRepository: " + repo.getRoot()), report);
        assertTrue(report.contains("Conversation ID: " + id), report);
    }

    @Test
    void deletesConversationAndFinishesAnInterruptedDeletionAtTheNextStart(@TempDir Path dir) throws Exception {
        final RepoHandle repo = createRepository(dir.resolve("repo"));
        final AgentRuntime runtime = AgentRuntime.create(SettingsNode.root());
        final AgentRunRegistry runs = runtime.getRuns();
        final String id = UUID.randomUUID().toString();
        final AgentSessionRecord record = runDummy(runtime, runs, repo, id, "Delete me");
        final DeleteRequest request = new DeleteRequest(id, "Delete me", repo.getRoot(), true,
                record.getExecutionBranch().getName(), "dummy");
        final Path conversation = AgentPaths.resolveAgentDir(repo.getCommonRoot(), id);
        final Path deleting = AgentPaths.resolveDeletingDir(repo.getCommonRoot(), id);

        // An executor that drops every task, so only the synchronous first phase of deletion runs
        // here.
        final Executor stopped = task -> {
        };
        new AgentConversationCleanup(stopped, runtime.getConfigManager(), runtime.getAgents(), runs, new LockGuardFactory(),
                runtime.getProcessRunner()).scheduleConversationDeletion(repo, request);
        // The first phase moves the conversation into a deleting directory marked _DELETE_PENDING,
        // after which it no longer loads.
        assertFalse(Files.exists(conversation));
        assertTrue(Files.isRegularFile(deleting.resolve("_DELETE_PENDING")));
        assertNull(AgentSessionStore.loadSession(AgentPaths.openAgent(repo.getCommonRoot(), id), runtime.getAgents()));

        // A new runtime's cleanup picks up the pending deletion; the loop polls up to 100 times
        // every 100 ms, about ten seconds in all.
        AgentRuntime.create(SettingsNode.root()).getCleanup().scheduleStorageDeletions(repo);
        for (int i = 0; i < 100 && Files.exists(deleting); i++) {
            Thread.sleep(100);
        }
        assertFalse(Files.exists(deleting));
        assertFalse(Files.exists(conversation));
        // Completing the deletion also removes the worktree registration.
        assertFalse(AgentLauncher.isRegisteredWorktree(RepositoryLocation.of(repo.getRoot()), record.getExecutionRootPath()));
    }

    @Test
    void deletionKeepsStorageWrittenAfterItWasScheduled(@TempDir Path dir) throws Exception {
        final RepoHandle repo = createRepository(dir.resolve("repo"));
        final AgentRuntime runtime = AgentRuntime.create(SettingsNode.root());
        final AgentRunRegistry runs = runtime.getRuns();
        final String id = UUID.randomUUID().toString();
        final AgentSessionRecord record = runDummy(runtime, runs, repo, id, "Keep me");
        final DeleteRequest request = new DeleteRequest(id, "Keep me", repo.getRoot(), false,
                record.getExecutionBranch().getName(), "dummy");
        // Collects scheduled tasks, so the test can touch the storage between scheduling the
        // deletion and running it.
        final List<Runnable> queued = new java.util.ArrayList<>();
        final AgentConversationCleanup cleanup = new AgentConversationCleanup(queued::add, runtime.getConfigManager(),
                runtime.getAgents(), runs, new LockGuardFactory(), runtime.getProcessRunner());
        cleanup.scheduleConversationDeletion(repo, request);
        final Path deleting = AgentPaths.resolveDeletingDir(repo.getCommonRoot(), id);
        // A modification time one minute ahead makes runs.json look written after scheduling, so
        // the deletion keeps it and records why in _DELETE_FAILURE.
        Files.setLastModifiedTime(deleting.resolve("runs.json"),
                java.nio.file.attribute.FileTime.fromMillis(System.currentTimeMillis() + 60_000));
        queued.removeFirst().run();
        assertTrue(Files.isRegularFile(deleting.resolve("runs.json")));
        assertTrue(Files.readString(deleting.resolve("_DELETE_FAILURE")).contains("modified after its deletion was scheduled"));
    }

    @Test
    void recordsRunsAsGitNotesAndRestoresThem(@TempDir Path dir) throws Exception {
        final RepoHandle repo = createRepository(dir.resolve("repo"));
        final AgentRuntime runtime = AgentRuntime.create(SettingsNode.root());
        final AgentRunRegistry runs = runtime.getRuns();
        final NoteStore store = new NoteStore();
        final List<Throwable> failures = new java.util.ArrayList<>();
        final List<RepoHandle> refreshed = new java.util.ArrayList<>();
        // The workflow runs its tasks inline and collects errors into failures, so notes are
        // written before runDummy returns and failures can be checked directly.
        final AgentNoteWorkflow workflow = AgentNoteWorkflow.create(runs, runtime.getAgents(), new ClientFactory(), Runnable::run,
                null, store, task -> ((Runnable) task).run(), (failed, error) -> failures.add(error));
        // As a registry handler, the workflow receives each run change it turns into notes.
        runs.addHandler(workflow);
        workflow.addRefreshListener(refreshed::add);
        final String id = UUID.randomUUID().toString();
        final CommitId base = head(repo);

        runDummy(runtime, runs, repo, id, "Take notes");
        assertEquals(List.of(), failures);
        // Each conversation's notes live under a ref named by its full id, attached to the target
        // commit.
        final String notesRef = "refs/notes/norterex/ai/agent/" + id;
        final String body = GitCommand.run(repo.getRoot(), "notes", "--ref=" + notesRef, "show", base.asString());
        assertTrue(body.contains("agent-conversation-id: " + id), body);
        assertTrue(body.contains("agent-target-commits: " + base.asString()), body);
        assertEquals(List.of(notesRef), List.copyOf(store.listRefs(repo.getRoot(), "agent")));
        assertTrue(refreshed.contains(repo));

        // Builds a ref snapshot by hand from main plus every notes ref; listAgents must pick out
        // exactly the one agent notes ref.
        final List<Ref> refs = new java.util.ArrayList<>(List.of(new Ref(RefName.of("main"), base, false)));
        for (String ref : GitCommand.run(repo.getRoot(), "for-each-ref", "--format=%(refname)", "refs/notes").strip().split("\n")) {
            refs.add(new Ref(RefName.parse(ref), base, false));
        }
        final NotesRefSet found = AgentSessionNotes.listAgents(new RefSnapshot(new RefState(refs, null, List.of()), List.of()));
        assertEquals(List.of(AgentSessionNotes.notesRefOf(id)), List.copyOf(found.refs().keySet()));
        try (ClientEnvironment client = new ClientFactory().createClientEnvironment(repo)) {
            // Reads the note back through a client and restores the id, backend, branch,
            // managed-worktree flag and target commits from it.
            final Note note = new NoteWriter(client).read(NoteWriter.create(AgentSessionNotes.notesRefOf(id), base, "agent",
                    UUID.fromString(id)));
            final RestoredAgentSession restored = AgentSessionNotes.restoreAgent(new NoteCommit(base, note), runtime.getAgents());
            assertNotNull(restored);
            assertEquals(id, restored.conversationId());
            assertEquals("dummy", restored.backend().getProviderId());
            assertEquals("refs/heads/agent/" + id.substring(0, 8), restored.executionBranch());
            assertTrue(restored.managedWorktree());
            assertEquals(List.of(base), restored.targetCommits());
        }

        // An empty commit gives a second target onto which a new run's note can be moved.
        GitCommand.run(repo.getRoot(), "commit", "-q", "--allow-empty", "-m", "second");
        final CommitId second = head(repo);
        final String moved = UUID.randomUUID().toString();
        final AgentBackend dummy = runtime.getAgents().findBackend("dummy");
        final AgentRunData data = AgentRunData.create(repo, moved, dummy, RefName.of("agent/moved"), List.of(base), false);
        // Creating the run alone already writes a note on the base commit, beginning "kind:
        // Agent".
        final LiveAgentRun change = runs.create(UUID.randomUUID(), AgentLocation.of(data), List.of("dummy"), "Move", "Dummy",
                new CodexSettingsValues(null, null, null, null), null, 0, new RunSettings(moved, null), null, true, false);
        final String movedRef = "--ref=refs/notes/norterex/ai/agent/" + moved;
        assertTrue(GitCommand.run(repo.getRoot(), "notes", movedRef, "show", base.asString()).startsWith("kind: Agent\n"));
        // After setTarget, the note is listed on the second commit and no longer on the base.
        runs.setTarget(change, second);
        final String listed = GitCommand.run(repo.getRoot(), "notes", movedRef, "list");
        assertTrue(listed.contains(second.asString()) && !listed.contains(base.asString()), listed);
        // Finishing as failed puts the error message at the end of the note body, after a blank
        // line.
        runs.finish(change, RunState.FAILED, "Broken tool", 1);
        final String failedBody = GitCommand.run(repo.getRoot(), "notes", movedRef, "show", second.asString());
        assertTrue(failedBody.endsWith("\n\nBroken tool\n"), failedBody);
        assertTrue(failedBody.contains("agent-target-commits: " + second.asString()), failedBody);
        runs.end(change);
        runs.remove(change.getKey());

        final String blocked = UUID.randomUUID().toString();
        // A ref below the conversation's notes ref path stops git from creating that ref, so the
        // workflow must report a failure.
        GitCommand.run(repo.getRoot(), "update-ref", "refs/notes/norterex/ai/agent/" + blocked + "/taken", base.asString());
        runDummy(runtime, runs, repo, blocked, "Blocked notes ref");
        assertFalse(failures.isEmpty());
    }

    @Test
    void cancelStopsARunningTurn(@TempDir Path dir) throws Exception {
        final RepoHandle repo = createRepository(dir.resolve("repo"));
        final AgentRuntime runtime = AgentRuntime.create(SettingsNode.root());
        final long started = System.currentTimeMillis();
        final AgentSessionRecord record = runDummy(runtime, runtime.getRuns(), repo, UUID.randomUUID().toString(), "Cancel me");
        assertEquals(RunState.CANCELLED, record.getState());
        // Cancelling at the first output must end the turn within three seconds of the start.
        assertTrue(System.currentTimeMillis() - started < 3000);
    }
}

/*
 * Keeps Git notes in step with the lifecycle of Agent runs. handleChange hands each WorkflowChange
 * to a ChangeDispatcher built on the given executor, which calls dispatch; dispatch picks a write,
 * update, relocation or discard by the change's phase. Notes for each unsettled run are cached in
 * runNotes by run id. Each batch of writes opens its own client environment and, when a NoteStore
 * and repository path exist, is mirrored into the store. Added, removed and refresh callbacks are
 * posted through uiRunner, and any failure drops the run's cache and goes to the failure reporter.
 */
package norterex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentNoteWorkflow implements ChangeHandler {

    private static final Logger LOG = LoggerFactory.getLogger("norterex.agent.notes");

    /**
     * Copy-on-write, so the UI-side loop in notifyRefresh can iterate while other threads add or
     * remove listeners.
     */
    private final @NotNull CopyOnWriteArrayList<RefreshListener> refreshListeners = new CopyOnWriteArrayList<>();

    private final @NotNull ClientFactory clientFactory;
    private final @NotNull ChangeDispatcher changeDispatcher;
    private final @Nullable NoteStore noteStore;
    private final @Nullable NoteListener noteListener;
    private final @NotNull OutputInterpreterFactory interpreters;
    private final @NotNull Consumer uiRunner;
    private final @NotNull NoteFailureReporter failureReporter;

    /**
     * Asks the registry for the instance kept under this class, passing a supplier that builds one
     * from the remaining arguments.
     */
    public static @NotNull AgentNoteWorkflow create(@NotNull AgentRunRegistry runs,
                                                    @NotNull OutputInterpreterFactory interpreters,
                                                    @NotNull ClientFactory clientFactory,
                                                    @NotNull Executor executor,
                                                    @Nullable NoteListener noteListener,
                                                    @Nullable NoteStore noteStore,
                                                    @NotNull Consumer uiRunner,
                                                    @NotNull NoteFailureReporter failureReporter) {

        return runs.getOrCreate(AgentNoteWorkflow.class,
                () -> new AgentNoteWorkflow(clientFactory, executor, noteListener, noteStore, interpreters, uiRunner, failureReporter));
    }

    /**
     * The dialog ignores the record and only uses the error text; it is shown through uiRunner, so
     * report may be called from a worker thread.
     */
    public static @NotNull NoteFailureReporter createFailureReporter(@NotNull Context context,
                                                                     @NotNull Consumer uiRunner) {
        return (record, error) -> uiRunner.accept((Runnable) () ->
                Dialogs.showMessage("sgAgentCliWorkflowNoteFailed",
                        "Agent",
                        "Failed to store Agent Git Note.",
                        "NorteRex could not write the Git Note used to track this Agent run.\n\n"
                                + AgentLauncher.describeError(error)
                                + "\n\nFix the repository's Agent note refs manually and retry the command.",
                        false,
                        context));
    }

    private AgentNoteWorkflow(@NotNull ClientFactory clientFactory,
                              @NotNull Executor executor,
                              @Nullable NoteListener noteListener,
                              @Nullable NoteStore noteStore,
                              @NotNull OutputInterpreterFactory interpreters,
                              @NotNull Consumer uiRunner,
                              @NotNull NoteFailureReporter failureReporter) {
        this.clientFactory = clientFactory;
        // Changes are handed to the dispatcher with the executor, so dispatch may run on a thread
        // other than the caller of handleChange.
        this.changeDispatcher = new ChangeDispatcher(this::dispatch, executor);
        this.noteListener = noteListener;
        this.noteStore = noteStore;
        this.interpreters = interpreters;
        this.uiRunner = uiRunner;
        this.failureReporter = failureReporter;
    }

    @Override
    public void handleChange(@NotNull WorkflowChange change) {
        changeDispatcher.dispatch(change);
    }

    /**
     * The returned Runnable unregisters the listener; running it again removes nothing further.
     */
    public @NotNull Runnable addRefreshListener(@NotNull RefreshListener listener) {
        refreshListeners.add(listener);
        return () -> refreshListeners.remove(listener);
    }

    /**
     * Holds notes only for runs that are not yet settled; entries leave on finish, on removal, or
     * when any phase fails.
     */
    private final @NotNull ConcurrentMap<String, NoteSnapshot> runNotes = new ConcurrentHashMap<>();

    private void dispatch(@NotNull WorkflowChange change) {
        var run = change.record();
        // Only Agent runs whose data is AgentRunData are handled; the pattern binds data so its
        // root can be refreshed later.
        if (!run.isAgentRun() || !(run.runData() instanceof AgentRunData data)) {
            return;
        }

        boolean refresh;
        try {
            // REGISTERED, PUBLISHED and CONTEXT ask for a refresh afterwards; FINISHED refreshes
            // inside finish; REMOVED and the remaining phases send none.
            refresh = switch (change.phase()) {
                case REGISTERED -> {
                    writeNotes(run);
                    yield true;
                }
                case PUBLISHED -> {
                    onPublished(run);
                    yield true;
                }
                case CONTEXT -> {
                    updateContext(run);
                    yield true;
                }
                case FINISHED -> {
                    finish(run, data.root());
                    yield false;
                }
                case REMOVED -> {
                    remove(run);
                    yield false;
                }
                case SESSION, OUTPUT, LIVE_CONTROL -> false;
            };
        } catch (DiffException | RuntimeException e) {
            // On failure the cached notes are dropped and reported as removed, so later CONTEXT or
            // FINISHED changes for this run find no snapshot and do nothing; no refresh is sent.
            discardSnapshot(runNotes.remove(run.runId()));
            failureReporter.report(run, e);
            LOG.error("Failed to update Agent workflow note for run " + run.runId(), e);
            return;
        }
        if (refresh) {
            notifyRefresh(data.root());
        }
    }

    /**
     * Writes one note per entry from buildNoteEntries, reading each first so an existing note is
     * updated rather than duplicated; the client environment is closed when the loop ends.
     */
    private void writeNotes(@NotNull AgentSessionRecord run) throws DiffException {
        var root = run.runData().root();
        var repoPath = root.path();

        try (var client = clientFactory.createClientEnvironment(root)) {
            var writer = new NoteWriter(client);

            var notes = new ArrayList<Note>();
            for (var entry : AgentSessionNotes.buildNoteEntries(run)) {
                notes.add(writeNote(writer, entry, toNoteState(run.runState()), AgentSessionNotes.toNoteEntry(run, interpreters)));
            }

            var snapshot = new NoteSnapshot(notes);
            // The store copy is only kept when a store was supplied and the root has a filesystem
            // path.
            if (noteStore != null && repoPath != null) {
                for (var note : notes) {
                    noteStore.write(repoPath, note);
                }
            }
            // A settled run is not tracked: its notes are still written, but they are not cached,
            // and discardSnapshot sends removed callbacks for them instead of added ones.
            if (run.isSettled()) {
                discardSnapshot(snapshot);
            } else {
                // Overwrites any snapshot left by an earlier REGISTERED or PUBLISHED change for
                // the same run id.
                runNotes.put(run.runId(), snapshot);
                notifyAdded(notes);
            }
        }
    }

    private void onPublished(@NotNull AgentSessionRecord run) throws DiffException {
        writeNotes(run);
    }

    /**
     * A DiffException from read is taken to mean the note is absent and leads to create; errors
     * from create or update propagate to dispatch.
     */
    private @NotNull Note writeNote(@NotNull NoteWriter writer,
                                    @NotNull Note note,
                                    @NotNull NoteState state,
                                    @NotNull NoteEntry entry) throws DiffException {
        Note current;
        try {
            current = writer.read(note);
        } catch (DiffException e) {
            // no note exists yet for this ref
            return writer.create(note, state, entry, RefUpdateFlags.DEFAULT);
        }
        return writer.update(current, state, entry, RefUpdateFlags.DEFAULT);
    }

    /**
     * Rewrites the state and entry of every cached note, keeping the same refs; it does nothing
     * when the run has no cached notes.
     */
    private void updateNotes(@NotNull AgentSessionRecord run) throws DiffException {
        var existing = runNotes.get(run.runId());
        if (existing == null || existing.notes().isEmpty()) {
            return;
        }
        var root = run.runData().root();
        var updated = new ArrayList<Note>(existing.notes().size());

        try (var client = clientFactory.createClientEnvironment(root)) {
            var writer = new NoteWriter(client);
            for (var note : existing.notes()) {
                updated.add(writer.update(note, toNoteState(run.runState()), AgentSessionNotes.toNoteEntry(run, interpreters), RefUpdateFlags.DEFAULT));
            }
            // The refs have not changed here, so syncNoteRefs removes no stale copies and only
            // rewrites or deletes the current ones.
            syncNoteRefs(root, run.notesRef(), existing.notes(), updated);
        }
        runNotes.put(run.runId(), existing.withNotes(updated));
    }

    /**
     * Handles a change of the run's refs by reusing existing notes wherever it can: first by the
     * same ref, then by moving a spare note, and only then by writing a new one.
     */
    private void updateContext(@NotNull AgentSessionRecord run) throws DiffException {
        var existing = runNotes.get(run.runId());
        if (existing == null || existing.notes().isEmpty()) {
            return;
        }
        // The comparison is by position, so the same refs in another order go down the relocation
        // path.
        if (sameRefs(existing.notes(), run.refs())) {
            updateNotes(run);
            return;
        }
        var refs = run.refs();
        // An empty ref list leaves the cached notes and the repository untouched.
        if (refs.isEmpty()) {
            return;
        }

        var entry = AgentSessionNotes.toNoteEntry(run, interpreters);
        var state = toNoteState(run.runState());
        var entries = AgentSessionNotes.buildNoteEntries(run);
        // Example: cached refs a, b, c with new refs b, d gives matches {b} and spare notes [a,
        // c]; if the entries' refs are b and d, b is updated, a is moved to d, and c ends up as
        // leftover.
        var current = splitNotes(existing.notes(), refs);
        var updated = new ArrayList<Note>(entries.size());
        var removed = new ArrayList<Note>();
        var added = new ArrayList<Note>();
        var root = run.runData().root();

        try (var client = clientFactory.createClientEnvironment(root)) {
            var writer = new NoteWriter(client);
            for (var target : entries) {
                var reusable = current.findMatch(target.ref());
                if (reusable != null) {
                    updated.add(writer.update(reusable, state, entry, RefUpdateFlags.DEFAULT));
                    continue;
                }

                // move an unmatched note to the new ref instead of creating one
                reusable = current.pollUnmatched();
                if (reusable != null) {
                    // A relocated note counts as both removed (its old form) and added (its new
                    // form), so listeners can swap the two.
                    var note = writer.relocate(reusable, target.ref(), state, entry, RefUpdateFlags.DEFAULT);
                    updated.add(note);
                    removed.add(reusable);
                    added.add(note);
                    continue;
                }

                // With no spare note left, the target is read-or-created like on registration.
                var note = writeNote(writer, target, state, entry);
                updated.add(note);
                added.add(note);
            }
            // Spare notes that relocation did not consume are deleted; in the example, c is
            // removed here.
            for (var note : current.leftover()) {
                writer.delete(note, RefUpdateFlags.DEFAULT);
                removed.add(note);
            }
            syncNoteRefs(root, run.notesRef(), existing.notes(), updated);
        }
        // Listeners get removed callbacks before added ones, so a note is cleared before its
        // replacement appears.
        runNotes.put(run.runId(), existing.withNotes(updated));
        notifyRemoved(removed);
        notifyAdded(added);
    }

    /**
     * Applies the final state to every note, then stops tracking the run; the refresh is posted
     * before the removed callbacks.
     */
    private void finish(@NotNull AgentSessionRecord run, @NotNull RepoHandle root) throws DiffException {
        updateNotes(run);
        var existing = runNotes.remove(run.runId());
        notifyRefresh(root);
        discardSnapshot(existing);
    }

    private void remove(@NotNull AgentSessionRecord run) {
        discardSnapshot(runNotes.remove(run.runId()));
    }

    /**
     * Drops store copies whose ref is gone from the current list, then writes each current note if
     * notesRef is listed among the store's "agent" refs and deletes it otherwise.
     */
    private void syncNoteRefs(@NotNull RepoHandle root,
                              @NotNull String notesRef,
                              @NotNull List<Note> previous,
                              @NotNull List<Note> current) {
        var repoPath = root.path();
        if (noteStore == null || repoPath == null) {
            return;
        }

        var containsRef = noteStore.listRefs(repoPath, "agent").contains(notesRef);
        var currentRefs = new HashSet<String>();
        for (var note : current) {
            currentRefs.add(note.ref());
        }
        for (var note : previous) {
            if (!currentRefs.contains(note.ref())) {
                noteStore.delete(repoPath, note);
            }
        }
        for (var note : current) {
            if (containsRef) {
                noteStore.write(repoPath, note);
            } else {
                noteStore.delete(repoPath, note);
            }
        }
    }

    /**
     * Nothing is posted when there is no listener or the list is empty; the list is iterated later
     * on the UI side.
     */
    private void notifyAdded(@NotNull List<Note> notes) {
        if (noteListener == null || notes.isEmpty()) {
            return;
        }
        uiRunner.accept((Runnable) () -> {
            for (var note : notes) {
                noteListener.added(note);
            }
        });
    }

    /**
     * Accepts null so callers can pass the result of runNotes.remove directly when the run was
     * never cached.
     */
    private void discardSnapshot(@Nullable NoteSnapshot existing) {
        if (existing == null) {
            return;
        }
        notifyRemoved(existing.notes());
    }

    private void notifyRemoved(@NotNull List<Note> notes) {
        if (noteListener == null || notes.isEmpty()) {
            return;
        }
        uiRunner.accept((Runnable) () -> {
            for (var note : notes) {
                noteListener.removed(note);
            }
        });
    }

    /**
     * Each listener is isolated: a RuntimeException is logged and the remaining listeners are
     * still called.
     */
    private void notifyRefresh(@NotNull RepoHandle root) {
        if (refreshListeners.isEmpty()) {
            return;
        }
        uiRunner.accept((Runnable) () -> {
            for (var listener : refreshListeners) {
                try {
                    listener.refresh(root);
                } catch (RuntimeException e) {
                    LOG.error("Failed to refresh Agent workflow note listener for root " + root.name(), e);
                }
            }
        });
    }

    /**
     * Cancelled runs are recorded with the same FAILED note state as failed ones.
     */
    private static @NotNull NoteState toNoteState(@NotNull RunState state) {
        return switch (state) {
            case RUNNING -> NoteState.ACTIVE;
            case COMPLETED -> NoteState.COMPLETED;
            case FAILED, CANCELLED -> NoteState.FAILED;
        };
    }

    private static boolean sameRefs(@NotNull List<Note> left, @NotNull List<String> right) {
        if (left.size() != right.size()) {
            return false;
        }
        for (int i = 0; i < left.size(); i++) {
            if (!left.get(i).ref().equals(right.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first note for each wanted ref becomes its match; duplicates of a ref and notes whose
     * ref is no longer wanted go to the spare queue in their original order.
     */
    private static @NotNull NoteDiff splitNotes(@NotNull List<Note> existing, @NotNull List<String> refs) {
        var refsSet = new LinkedHashSet<>(refs);
        Map<String, Note> matches = new LinkedHashMap<>();
        Deque<Note> unmatched = new ArrayDeque<>();

        for (var note : existing) {
            if (refsSet.contains(note.ref()) && !matches.containsKey(note.ref())) {
                matches.put(note.ref(), note);
                continue;
            }
            unmatched.addLast(note);
        }
        return new NoteDiff(matches, unmatched);
    }

}

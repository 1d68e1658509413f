/*
 * Keeps live agent runs in a concurrent map keyed by run id, each one a private Run that serves as
 * the live control handle, the registered record and the steering binder. Every lifecycle call
 * changes the Run and then goes through changed. That method writes a fresh record to the run's
 * event log, except for output and removal, and then tells the global handlers followed by the
 * run's own listeners. Output lines are written to the event log directly in append. Also holds a
 * cache with one service instance per class.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Tracks the live agent runs, records them in their conversation's storage and tells the handlers of each change. */
public final class AgentRunRegistry {

    private static final Logger LOG = LoggerFactory.getLogger("norterex.agent.store");

    private final @NotNull OutputInterpreterFactory interpreters;
    /**
     * Service cache, read and written only inside the synchronized getOrCreate.
     */
    private final @NotNull Map<Class<?>, Object> services = new HashMap<>();
    /**
     * Concurrent map, so runs can be added, found and removed from different threads.
     */
    private final @NotNull Map<UUID, Run> runs = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so dispatch iterates a snapshot and a handler may unregister itself while
     * being called.
     */
    private final @NotNull List<ChangeHandler> handlers = new CopyOnWriteArrayList<>();

    public AgentRunRegistry(@NotNull OutputInterpreterFactory interpreters) {
        this.interpreters = interpreters;
    }

    /**
     * The factory runs while the registry's lock is held, so at most one instance per type is
     * created even when several threads call this at once.
     */
    synchronized <T> @NotNull T getOrCreate(@NotNull Class<T> type, @NotNull Supplier<T> factory) {
        Object service = services.get(type);
        if (service == null) {
            service = factory.get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    @NotNull Runnable addHandler(@NotNull ChangeHandler handler) {
        handlers.add(handler);
        // The returned action removes one registration of this handler; running it again removes
        // nothing more.
        return () -> handlers.remove(handler);
    }

    @NotNull LiveAgentRun create(@NotNull UUID runId, @NotNull AgentLocation location, @NotNull List<String> commandLine,
                                 @NotNull String prompt, @NotNull String name, @NotNull CodexSettingsValues settings,
                                 @Nullable String sessionId, int promptIndex, @NotNull RunSettings runSettings,
                                 @Nullable CommitId baseCommit, boolean isNew, boolean reuseBranch) {
        // The run is put in the map before its event log is opened and before REGISTERED is sent,
        // so handlers reacting to that change can already find it.
        final Run run = new Run(runId, location, List.copyOf(commandLine), prompt, name, settings, sessionId, promptIndex,
                baseCommit, isNew, reuseBranch);
        runs.put(runId, run);
        final Path storageDirectory = location.getStorageDirectory();
        if (storageDirectory != null) {
            // A log is opened only for runs with a storage directory. If opening fails, the run
            // carries on with no log, and its output and changes are then kept only in memory.
            try {
                run.eventLog = AgentSessionStore.openEventLog(run.getRecord(), new LockGuardFactory());
            } catch (IOException e) {
                LOG.warn("Could not open the Agent event log of " + storageDirectory, e);
            }
        }
        changed(run, WorkflowChange.Phase.REGISTERED);
        return run;
    }

    void begin(@NotNull LiveAgentRun liveRun) {
        changed((Run) liveRun, WorkflowChange.Phase.LIVE_CONTROL);
    }

    void setBranch(@NotNull LiveAgentRun liveRun, @NotNull CommitId head, boolean created) {
        ((Run) liveRun).head = head;
        // The head is set before the change is sent, so the PUBLISHED record already carries it.
        changed((Run) liveRun, WorkflowChange.Phase.PUBLISHED);
    }

    void setTarget(@NotNull LiveAgentRun liveRun, @NotNull CommitId target) {
        final Run run = (Run) liveRun;
        run.targetCommit = target;
        // The target replaces the whole target list with a one-element list.
        run.targets = List.of(target);
        changed(run, WorkflowChange.Phase.CONTEXT);
    }

    void append(@NotNull LiveAgentRun liveRun, @NotNull OutputLine line) throws IOException {
        final Run run = (Run) liveRun;
        // The line keeps its sequence, stream, text and time but is given this run's prompt index.
        final OutputLine numbered = new OutputLine(line.getSequence(), run.promptIndex, line.getStream(), line.getText(), line.millis());
        // Locked on the same list that getRecord copies under, so a snapshot never sees a
        // half-finished add.
        synchronized (run.output) {
            run.output.add(numbered);
        }
        if (run.eventLog != null) {
            // If writing to the log throws, the line stays in memory but no OUTPUT change is sent.
            run.eventLog.append(numbered);
        }
        changed(run, WorkflowChange.Phase.OUTPUT);
    }

    void finish(@NotNull LiveAgentRun liveRun, @NotNull RunState state, @Nullable String errorMessage, @Nullable Integer exitCode) {
        final Run run = (Run) liveRun;
        // All three fields are set before the change, so the FINISHED record reflects them.
        run.state = state;
        run.errorMessage = errorMessage;
        run.exitCode = exitCode;
        // When no session id was passed in, it is read from the interpreted full output. A failure
        // there is logged at debug level, and the id stays null.
        if (run.sessionId == null) {
            try {
                run.sessionId = run.interpreter.interpret(run.getRecord().getOutputLines()).getId();
            } catch (IOException | UnsupportedOperationException e) {
                LOG.debug("No session id in the output of Agent run " + run.runId, e);
            }
        }
        changed(run, WorkflowChange.Phase.FINISHED);
    }

    void end(@NotNull LiveAgentRun liveRun) {
        final Run run = (Run) liveRun;
        if (run.eventLog != null) {
            try {
                // A failed close is only logged; LIVE_CONTROL is still sent.
                run.eventLog.close();
            } catch (IOException e) {
                LOG.warn("Could not close the Agent event log of run " + run.runId, e);
            }
        }
        changed(run, WorkflowChange.Phase.LIVE_CONTROL);
    }

    void remove(@NotNull UUID key) {
        final Run run = runs.remove(key);
        // Unknown keys are ignored, so removing twice sends REMOVED only once.
        if (run != null) {
            changed(run, WorkflowChange.Phase.REMOVED);
        }
    }

    @Nullable LiveAgentRun find(@NotNull UUID key) {
        return runs.get(key);
    }

    @Nullable RegisteredRun findByConversationId(@NotNull String conversationId) {
        // Linear scan that returns the first match. The iteration order of the concurrent map is
        // unspecified, so with several runs of one conversation any of them may come back.
        for (Run run : runs.values()) {
            if (run.location.getConversationId().equals(conversationId)) {
                return run;
            }
        }
        return null;
    }

    private void changed(@NotNull Run run, @NotNull WorkflowChange.Phase phase) {
        // One record snapshot is built and shared by the log write and every handler.
        final AgentSessionRecord record = run.getRecord();
        // Output lines were already written in append, and a removed run is not rewritten.
        if (phase != WorkflowChange.Phase.OUTPUT && phase != WorkflowChange.Phase.REMOVED && run.eventLog != null) {
            try {
                run.eventLog.update(record);
            } catch (IOException e) {
                // A failed write is only logged, and handlers are still told.
                LOG.warn("Could not record Agent run " + run.runId, e);
            }
        }
        final WorkflowChange change = new WorkflowChange(record, phase);
        // Global handlers are called before the run's own listeners; an exception from a handler
        // stops the rest of the dispatch.
        for (ChangeHandler handler : handlers) {
            handler.handleChange(change);
        }
        for (ChangeHandler listener : run.listeners) {
            listener.handleChange(change);
        }
    }

    private final class Run implements LiveAgentRun, RegisteredRun, SteeringBinder {
        private final @NotNull UUID runId;
        private final @NotNull AgentLocation location;
        private final @NotNull List<String> commandLine;
        private final @NotNull String prompt;
        private final @NotNull String name;
        private final @NotNull CodexSettingsValues settings;
        /**
         * Volatile, since finish writes it while other threads read it through getRecord.
         */
        private volatile @Nullable String sessionId;
        private final int promptIndex;
        private final @Nullable CommitId baseCommit;
        private final boolean isNew;
        private final boolean reuseBranch;
        private final @NotNull AgentOutputInterpreter interpreter;
        /**
         * Set by cancel and read through the cancel token.
         */
        private final @NotNull AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Guarded by synchronizing on the list itself.
         */
        private final @NotNull List<OutputLine> output = new ArrayList<>();
        private final @NotNull List<ChangeHandler> listeners = new CopyOnWriteArrayList<>();
        private final @NotNull List<SteeringCallback> steering = new CopyOnWriteArrayList<>();
        /**
         * Every run starts as RUNNING until finish replaces the state.
         */
        private volatile @NotNull RunState state = RunState.RUNNING;
        private volatile @Nullable String errorMessage;
        private volatile @Nullable Integer exitCode;
        private volatile @Nullable CommitId head;
        private volatile @Nullable CommitId targetCommit;
        /**
         * Replaced as a whole list by setTarget rather than changed in place.
         */
        private volatile @NotNull List<CommitId> targets;
        private volatile @Nullable EventLog eventLog;

        Run(@NotNull UUID runId, @NotNull AgentLocation location, @NotNull List<String> commandLine, @NotNull String prompt,
            @NotNull String name, @NotNull CodexSettingsValues settings, @Nullable String sessionId, int promptIndex,
            @Nullable CommitId baseCommit, boolean isNew, boolean reuseBranch) {
            this.runId = runId;
            this.location = location;
            this.commandLine = commandLine;
            this.prompt = prompt;
            this.name = name;
            this.settings = settings;
            this.sessionId = sessionId;
            this.promptIndex = promptIndex;
            this.baseCommit = baseCommit;
            this.isNew = isNew;
            this.reuseBranch = reuseBranch;
            // Each run gets its own interpreter for its backend.
            this.interpreter = interpreters.create(location.backend());
            final AgentRunData data = location.runData();
            // Without run data the run starts with no targets.
            this.targets = data != null ? data.getTargets() : List.of();
        }

        @Override
        public @NotNull UUID getKey() {
            return runId;
        }

        @Override
        public @NotNull AgentLocation getLocation() {
            return location;
        }

        @Override
        public @Nullable AgentRunData getRunData() {
            return location.runData();
        }

        @Override
        public @NotNull AgentSessionRecord getRecord() {
            final AgentRunData data = location.runData();
            final List<OutputLine> lines;
            synchronized (output) {
                lines = List.copyOf(output);
            }
            // Without run data the worktree is the process's current directory as an absolute
            // path, the branch is HEAD and the worktree counts as unmanaged.
            return new AgentSessionRecord(runId.toString(), location.getConversationId(), location.getStorageDirectory(), promptIndex,
                    prompt, name, data != null ? data.getWorktree() : Path.of("").toAbsolutePath(), commandLine,
                    location.backend(), settings, sessionId,
                    data != null ? data.getBranch() : RefName.parse("HEAD"),
                    data != null && data.isWorktreeManaged(), targets, state, errorMessage, exitCode, lines, head, data);
        }

        @Override
        public @NotNull AgentOutputInterpreter getSession() {
            return interpreter;
        }

        @Override
        public @NotNull SteeringBinder getRunContext() {
            return this;
        }

        @Override
        public @NotNull SteeringHandle bindSteering(@NotNull SteeringCallback callback) {
            steering.add(callback);
            // The returned handle removes this callback again.
            return () -> steering.remove(callback);
        }

        @Override
        public @NotNull CancelToken getCancelToken() {
            // The token reads the flag on each call, so a cancel made later is still seen.
            return cancelled::get;
        }

        @Override
        public @Nullable CommitId getBaseCommit() {
            return baseCommit;
        }

        @Override
        public @Nullable CommitId getTargetCommit() {
            return targetCommit;
        }

        @Override
        public boolean isBranchFixed() {
            // The branch counts as fixed only for a run created as new.
            return isNew;
        }

        @Override
        public boolean isUpdateAllowed() {
            // Updates are allowed unless the run reuses an existing branch.
            return !reuseBranch;
        }

        @Override
        public void cancel() {
            cancelled.set(true);
        }

        @Override
        public void steer(@NotNull String prompt) throws IOException {
            // Every callback is called before the prompt is stored, so a callback that throws
            // stops the prompt from being recorded.
            for (SteeringCallback callback : steering) {
                callback.steer(prompt);
            }
            final Path storageDirectory = location.getStorageDirectory();
            if (storageDirectory != null) {
                AgentSessionStore.addSteeringPrompt(AgentPaths.openStorageFromPath(storageDirectory), prompt);
            }
        }

        @Override
        public void addListener(@NotNull ChangeHandler listener) {
            listeners.add(listener);
        }

        @Override
        public void removeListener(@NotNull ChangeHandler listener) {
            listeners.remove(listener);
        }

        @Override
        public @NotNull RunState getProcessState() {
            return state;
        }
    }
}

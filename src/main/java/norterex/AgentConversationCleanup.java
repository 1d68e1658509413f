/*
 * Deletes Agent conversation storage in two phases: a pending-deletion marker is written first,
 * then a single background drain task works through queued deletions one at a time. Work enters
 * through scheduleConversationDeletion for one conversation, which refuses while its run is still
 * active, or through scheduleStorageDeletions, which rescans directories already marked as
 * deleting. The queue, the in-flight key set and the draining flag are shared state guarded by
 * queueLock. Each deletion reads and parses the marker, resolves backend, branch and paths,
 * deletes storage, runs the backend's cleanup command, prunes worktrees when managed and then
 * finishes the deletion. Any failure is logged and written as a failure report, and the pending
 * state is kept.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentConversationCleanup {

    private static final Logger LOG = LoggerFactory.getLogger("norterex.agent.cleanup");
    /**
     * Shared by all instances; isTimestampValidationEnabled reads it on every call, so a changed
     * value applies to the next deletion step.
     */
    private static final BooleanProperty timestampValidationProperty = new TimestampValidationProperty();

    /**
     * The result goes to deleteConversationStorage and finishDeletion, and it also appears in
     * resolved failure descriptions.
     */
    public static boolean isTimestampValidationEnabled() {
        return timestampValidationProperty.getValue();
    }

    @NotNull private final Executor executor;
    @NotNull private final AgentConfigManager configManager;
    @NotNull private final AgentCatalog agents;
    @NotNull private final AgentRunRegistry runs;
    @NotNull private final LockGuardFactory storageManager;
    @NotNull private final AgentProcessConnector processRunner;
    /**
     * Guards pendingQueue, inFlightDeletions and draining; all three are read and written only
     * inside synchronized (queueLock).
     */
    @NotNull private final Object queueLock = new Object();
    /**
     * FIFO order: enqueueDeletion appends at the end, and drainQueue polls from the front.
     */
    @NotNull private final Deque<QueuedPendingDeletion> pendingQueue = new ArrayDeque<>();
    // Keys that are queued or currently being processed, to avoid duplicate work.
    @NotNull private final Set<PendingDeletionKey> inFlightDeletions = new HashSet<>();

    /**
     * Set inside the lock when enqueueDeletion decides to submit a drain task, and cleared only
     * when drainQueue finds the queue empty.
     */
    private boolean draining;


    public AgentConversationCleanup(
            @NotNull Executor executor,
            @NotNull AgentConfigManager configManager,
            @NotNull AgentCatalog agents,
            @NotNull AgentRunRegistry runs,
            @NotNull LockGuardFactory storageManager,
            @NotNull AgentProcessConnector processRunner
    ) {
        this.executor = executor;
        this.configManager = configManager;
        this.agents = agents;
        this.runs = runs;
        this.storageManager = storageManager;
        this.processRunner = processRunner;
    }


    /**
     * Throws IOException without a common root. If the run is still active, it returns without
     * writing a marker. Work is queued only when writePendingMarker returns true; on false nothing
     * happens.
     */
    void scheduleConversationDeletion(
            @NotNull RepoHandle repo,
            @NotNull DeleteRequest request
    ) throws IOException {
        Path commonRoot = repo.getCommonRoot();
        if (commonRoot == null) {
            throw new IOException("Agent pending deletion requires a repository common root.");
        }

        LOG.info(
                "Scheduling Agent conversation for deletion (conversationId='"
                        + request.getConversationId()
                        + "', commonRoot="
                        + "'"
                        + commonRoot
                        + "'"
                        + ")"
        );

        // Deletion goes ahead when no run is registered for the conversation or when its process
        // has finished.
        RegisteredRun liveRun = runs.findByConversationId(request.getConversationId());
        if (liveRun != null && !liveRun.getProcessState().isFinished()) {
            LOG.warn("Ignoring metadata cleanup request for Agent conversation with an active process: '" + request.getConversationId() + "'");
            return;
        }

        // conversationStoragePath can throw IOException, which reaches the caller before any
        // marker is written.
        PendingDeletionMarker marker = PendingDeletionMarker.create(
                request,
                conversationStoragePath(commonRoot, request.getConversationId())
        );

        if (storageManager.writePendingMarker(commonRoot, marker.getConversationId(), marker.toContent())) {
            enqueueDeletion(repo, commonRoot, marker.getConversationId());
        }
    }


    /**
     * Returns quietly when there is no common root or no agent root directory. All IDs are
     * collected before any is queued, so the directory stream is closed first. An invalid entry
     * name is skipped with a warning, but a listing error abandons the whole scan and queues
     * nothing.
     */
    void scheduleStorageDeletions(@NotNull RepoHandle repo) {
        Path commonRoot = repo.getCommonRoot();
        if (commonRoot == null) {
            return;
        }

        Path agentRoot = AgentPaths.resolveAgentRoot(commonRoot);
        if (!Files.isDirectory(agentRoot, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }

        List<String> conversationIds = new ArrayList<>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(agentRoot)) {
            for (Path entry : entries) {
                // An entry counts only if all three hold: the name marks it as deleting, it is a
                // real directory and not a symlink, and the storage manager confirms a pending
                // deletion.
                if (AgentPaths.isDeleting(entry)
                        && Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)
                        && storageManager.isPendingDeletion(entry)) {
                    try {
                        conversationIds.add(AgentPaths.getDeletingConversationId(entry));
                    } catch (RuntimeException e) {
                        LOG.warn("Ignoring invalid Agent conversation storage directory: " + entry + ": " + e);
                    }
                }
            }
        } catch (IOException e) {
            LOG.warn(
                    "Failed to find pending Agent conversation deletions below "
                            + "'"
                            + commonRoot
                            + "'"
                            + ": "
                            + e
            );
            return;
        }

        // A conversation already queued or being processed is dropped by enqueueDeletion, so
        // rescanning is harmless.
        for (String conversationId : conversationIds) {
            enqueueDeletion(repo, commonRoot, conversationId);
        }
    }


    /**
     * Keyed by (commonRoot, conversationId). For example, if two scans find the same id, the
     * second inFlightDeletions.add returns false and nothing is queued.
     */
    private void enqueueDeletion(
            @NotNull RepoHandle repo,
            @NotNull Path commonRoot,
            @NotNull String conversationId
    ) {
        PendingDeletionKey key = new PendingDeletionKey(commonRoot, conversationId);
        boolean shouldStartDrain;

        synchronized (queueLock) {
            if (!inFlightDeletions.add(key)) {
                return;
            }

            pendingQueue.addLast(new QueuedPendingDeletion(key, repo));
            // The flag is set in the same critical section as the append, so concurrent callers
            // see it and do not submit a second drain task.
            shouldStartDrain = !draining;
            if (shouldStartDrain) {
                draining = true;
            }
        }

        // Only one drain task runs at a time; it keeps polling until the queue is empty.
        if (shouldStartDrain) {
            executor.execute(this::drainQueue);
        }
    }


    /**
     * Clearing draining in the same critical section as the empty poll means an enqueue racing
     * with exit is either picked up by this loop or starts a new task.
     */
    private void drainQueue() {
        while (true) {
            QueuedPendingDeletion queued;
            synchronized (queueLock) {
                queued = pendingQueue.pollFirst();
                if (queued == null) {
                    draining = false;
                    return;
                }

            }

            // This catch keeps the loop alive; otherwise draining would stay true and no later
            // enqueue would ever start a drain.
            try {
                processPendingDeletion(queued.getKey(), queued.getRepo());
            } catch (RuntimeException e) {
                recordDeletionFailure(queued.getKey(), null, e);
            }
        }
    }


    /**
     * A missing marker (null content) ends quietly without a report. Parse and resolution errors
     * are recorded with the key only. The finally block frees the key, so the conversation can be
     * queued again, including after a failure.
     */
    private void processPendingDeletion(
            @NotNull PendingDeletionKey key,
            @NotNull RepoHandle repo
    ) {
        LOG.info(
                "Picking up pending Agent conversation deletion (conversationId='"
                        + key.getConversationId()
                        + "', deletingConversationPath='"
                        + AgentPaths.resolveDeletingDir(key.getCommonRoot(), key.getConversationId())
                        + "'"
                        + ")"
        );

        try {
            String conversationId = key.getConversationId();
            String content = storageManager.readPendingMarker(key.getCommonRoot(), conversationId);

            PendingDeletionMarker marker = content != null
                    ? PendingDeletionMarker.parse(
                    content,
                    conversationId,
                    conversationStoragePath(key.getCommonRoot(), conversationId)
            )
                    : null;

            if (marker != null) {
                cleanUpPendingDeletion(key, repo, marker);
            }

        } catch (IOException | RuntimeException e) {
            recordDeletionFailure(key, null, e);
        } finally {
            synchronized (queueLock) {
                inFlightDeletions.remove(key);
            }

        }
    }


    /**
     * Errors from resolvePendingDeletion propagate to processPendingDeletion and are recorded
     * without details. Errors from performDeletion are recorded here with the full resolved
     * context.
     */
    private void cleanUpPendingDeletion(
            @NotNull PendingDeletionKey key,
            @NotNull RepoHandle repo,
            @NotNull PendingDeletionMarker marker
    ) throws IOException {
        ResolvedPendingDeletion resolved = resolvePendingDeletion(repo, marker);

        try {
            performDeletion(resolved);
        } catch (ParseException | RuntimeException | IOException e) {
            recordDeletionFailure(key, resolved, e);
        }
    }


    /**
     * Checks that the marker's backend is known and that its branch is a local branch. It then
     * derives the execution working directory from the repo root, the common root, the
     * conversation id and the managed-worktree flag.
     */
    @NotNull
    private ResolvedPendingDeletion resolvePendingDeletion(
            @NotNull RepoHandle repo,
            @NotNull PendingDeletionMarker marker) throws IOException {
        AgentBackend agentBackend = agents.findBackend(marker.getAgentBackend());
        if (agentBackend == null) {
            throw new IOException("Unknown Agent backend in pending deletion marker: " + marker.getAgentBackend());
        }

        RefName agentExecutionBranch = RefName.parse(marker.getAgentExecutionBranch());
        if (!agentExecutionBranch.isLocalBranch()) {
            throw new IOException(
                    "Agent execution branch in pending deletion marker is not a local branch: "
                            + marker.getAgentExecutionBranch()
            );
        }

        // Read from the repo again rather than from the key; a null value fails the resolution.
        Path commonRoot = repo.getCommonRoot();
        if (commonRoot == null) {
            throw new IOException("Agent pending deletion requires a repository common root.");
        }

        Path executionRootPath = AgentPaths.resolveWorkingDir(
                repo.getRoot(),
                commonRoot,
                marker.getConversationId(),
                marker.isManagedWorktree()
        );

        AgentProviderConfig config = configManager.getConfig(agentBackend);
        return new ResolvedPendingDeletion(
                marker,
                agentExecutionBranch,
                config,
                commonRoot,
                executionRootPath,
                AgentPaths.resolveDeletingDir(commonRoot, marker.getConversationId())
        );
    }


    /**
     * Steps run in a fixed order: delete storage, run the cleanup command, prune worktrees, then
     * finishDeletion. finishDeletion runs only if every earlier step succeeds; a throw leaves the
     * pending state for a later attempt.
     */
    private void performDeletion(@NotNull ResolvedPendingDeletion resolved) throws IOException, ParseException {
        Path deletingPath = resolved.getDeletingPath();
        if (Files.exists(deletingPath, LinkOption.NOFOLLOW_LINKS)) {
            storageManager.deleteConversationStorage(
                    resolved.getCommonRoot(),
                    resolved.getMarker().getConversationId(),
                    isTimestampValidationEnabled()
            );
        }

        PendingDeletionMarker marker = resolved.getMarker();

        // The command uses an "agent-home" directory inside the deleting path. If prepareRun
        // returns null, no cleanup command is run.
        AgentRunConfig runConfig = AgentRunFactory.prepareRun(
                resolved.getConfig(),
                agents,
                resolved.getExecutionRootPath(),
                resolved.getCommonRoot(),
                resolved.getDeletingPath().resolve("agent-home"),
                marker.getSessionId(),
                marker.getConversationId(),
                resolved.getAgentExecutionBranch().getName()
        );

        if (runConfig != null) {
            LOG.info(
                    "Invoking Agent cleanup command "
                            + "(conversationId='"
                            + marker.getConversationId()
                            + "', commandLine='"
                            + ShellQuoter.quote(runConfig.getCommandLine())
                            + "', processWorkingDirectory='"
                            + runConfig.getWorkingDirectory()
                            + "'"
                            + ")"
            );

            // Blocks the drain thread until the process ends; CancelToken.NONE means it cannot be
            // cancelled, so later queued deletions wait.
            AgentRunResult result = processRunner.connect(runConfig, new CleanupProcessListener(this), CancelToken.NONE);
            LOG.info(
                    "Agent cleanup command finished "
                            + "(conversationId='"
                            + marker.getConversationId()
                            + "', exitCode="
                            + result.getExitCode()
                            + ", successful="
                            + result.isSuccessful()
                            + ")"
            );

            // A non-zero or otherwise unsuccessful result throws, which skips pruning and
            // finishDeletion.
            if (!result.isSuccessful()) {
                throw new IOException("Agent cleanup process failed with exit code " + result.getExitCode() + ".");
            }
        }

        // git worktree prune drops administrative entries for worktrees whose directories no
        // longer exist.
        if (marker.isManagedWorktree()) {
            GitCommand.run(resolved.getCommonRoot(), "worktree", "prune");
        }
        storageManager.finishDeletion(resolved.getCommonRoot(), marker.getConversationId(), isTimestampValidationEnabled());
        LOG.info(
                "Successfully cleaned up pending Agent conversation deletion "
                        + "(conversationId='"
                        + marker.getConversationId()
                        + "', deletingConversationPath='"
                        + deletingPath
                        + "'"
                        + ")"
        );
    }


    /**
     * Logs the failure and writes a report without rethrowing. If writing the report fails, that
     * is only logged.
     */
    private void recordDeletionFailure(
            @NotNull PendingDeletionKey key,
            @Nullable ResolvedPendingDeletion resolved,
            @NotNull Exception e) {
        // With resolved details, the message includes marker fields, derived paths and the
        // timestamp flag; otherwise it has only the key and the storage state.
        String failureMessage = resolved != null
                ? describeResolvedDeletion(resolved)
                : describePendingDeletion(key);

        LOG.warn(failureMessage + " (pending directory retained): " + e);

        try {
            storageManager.writeFailureReport(key.getCommonRoot(), key.getConversationId(), formatFailureReport(failureMessage, e));
        } catch (IOException writeError) {
            LOG.warn(
                    "Failed to write pending cleanup failure for Agent conversation "
                            + "'"
                            + key.getConversationId()
                            + "'; pending directory remains: "
                            + writeError
            );
        }
    }


    @NotNull
    private static String describePendingDeletion(@NotNull PendingDeletionKey key) {
        return "Failed to clean up Agent workflow storage (conversationId='"
                + key.getConversationId()
                + "', commonRoot="
                + "'"
                + key.getCommonRoot()
                + "'"
                + ", storageState="
                + LockGuardFactory.describeStorageState(key.getCommonRoot(), key.getConversationId())
                + ")";
    }


    @NotNull
    private static String describeResolvedDeletion(@NotNull ResolvedPendingDeletion resolved) {
        PendingDeletionMarker marker = resolved.getMarker();
        return "Failed to clean up Agent workflow storage (conversationId='"
                + marker.getConversationId()
                + "', sessionId="
                + "'"
                + marker.getSessionId()
                + "'"
                + ", agentBackend="
                + "'"
                + marker.getAgentBackend()
                + "'"
                + ", managedWorktree="
                + marker.isManagedWorktree()
                + ", agentExecutionBranch="
                + "'"
                + marker.getAgentExecutionBranch()
                + "'"
                + ", commonRoot="
                + "'"
                + resolved.getCommonRoot()
                + "'"
                + ", executionRootPath="
                + "'"
                + resolved.getExecutionRootPath()
                + "'"
                + ", problematicSessionRoot="
                + "'"
                + resolved.getDeletingPath()
                + "'"
                + ", timestampCheckEnabled="
                + isTimestampValidationEnabled()
                + ", storageState="
                + LockGuardFactory.describeStorageState(resolved.getCommonRoot(), marker.getConversationId())
                + ")";
    }


    /**
     * Layout: the message, a blank line, then the full stack trace.
     */
    @NotNull
    private static String formatFailureReport(@NotNull String message, @NotNull Exception e) {
        StringWriter stringWriter = new StringWriter();
        stringWriter.append(message).append("\n\n");
        e.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }


    /**
     * Any IOException from AgentPaths.openAgent propagates to the caller.
     */
    @NotNull
    private static Path conversationStoragePath(
            @NotNull Path commonRoot,
            @NotNull String conversationId
    ) throws IOException {
        return AgentPaths.openAgent(commonRoot, conversationId).getRoot();
    }
}

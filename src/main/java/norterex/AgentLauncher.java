/*
 * Runs one agent process for a conversation and keeps its Git branch and managed worktree in step
 * with the run. startAgent loads the conversation's last index and settings, falling back to a
 * fresh state, and registers a run. runAsync then hands the run to an executor, where
 * executeAgentRun begins it, creates or adopts the agent branch and worktree, runs the session
 * while forwarding output to the registry, interprets the output and derives a status. When the
 * run has a base commit and a client factory, the final target is applied to the branch, which may
 * delete the branch after removing a clean worktree. The finally block ends the run in the
 * registry and removes it, whatever failed.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Owns conversation managed repository state while running one agent process.
 */
public final class AgentLauncher {

  /**
   * Receives one info line per invocation and warnings about invalid worktree state.
   */
  private static final Logger LOG = LoggerFactory.getLogger("norterex.agent.processes");

  @NotNull
  public static String describeError(@NotNull Throwable error) {
    // A null or blank message falls back to the simple class name, so an IOException without a
    // message is reported as "IOException".
    final String message = error.getMessage();
    return message != null && !message.isBlank() ? message : error.getClass().getSimpleName();
  }

  @Nullable
  public static LiveAgentRun startAgent(@NotNull AgentRunRegistry registry, @NotNull UUID runId, @NotNull AgentLocation location, @NotNull AgentSession session, @NotNull String prompt, @NotNull CodexSettingsValues settings, @Nullable String sessionId, @Nullable CommitId baseCommit, boolean isNew, boolean reuseBranch, @NotNull BackendRegistry backends, @NotNull OutputInterpreterFactory interpreters) {
    // The run's index and run settings come from stored conversation history when it can be read;
    // the result is whatever registry.create returns, which may be null.
    StartState start = resolveStartState(location, backends, interpreters);
    return createRun(registry, runId, location, session, prompt, settings, sessionId, start.getIndex(), start.getSettings(), baseCommit, isNew, reuseBranch);
  }

  /**
   * Launches the process and drives the run registry asynchronously.
   *
   * @param executor     launch executor
   * @param registry     run registry
   * @param clientFactory managed environment factory
   * @param reuseBranch  whether session storage is updated when the managed worktree is removed
   * @param liveRun      the live run
   * @param session      live session
   */
  public static void runAsync(@NotNull Executor executor, @NotNull AgentRunRegistry registry, @Nullable ClientFactory clientFactory, boolean reuseBranch, @NotNull LiveAgentRun liveRun, @NotNull AgentSession session) {
    // The record returned by runAgent is discarded here; callers observe the outcome through the
    // registry.
    executor.execute(() -> runAgent(registry, clientFactory, reuseBranch, liveRun, session));
  }

  /**
   * Tells whether the path is currently registered by repository state.
   *
   * @param repository repository whose linked worktrees should be queried
   * @param path managed worktree path
   * @return true if Git repository state knows this path
   * @throws DiffException if the repository worktree state cannot be gathered
   */
  public static boolean isRegisteredWorktree(@NotNull RepositoryLocation repository, @NotNull Path path) throws DiffException {
    WorktreeState state = WorktreeState.read(repository);
    // A repository whose worktree state cannot be read at all counts as having no registered
    // worktrees rather than as an error.
    if (state == null) {
      return false;
    }

    String error = state.getError();
    // State that was read but carries an error is surfaced as a DiffException holding that error
    // text.
    if (error != null) {
      throw new DiffException("No valid worktree state of the repository.", error);
    }

    // Both sides are made absolute and normalized, so a relative path or one with ".." segments
    // still matches the registered absolute path.
    Path expected = normalizePath(path);
    for (Path registered : state.getRegistered()) {
      if (normalizePath(registered).equals(expected)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tells whether a managed worktree has no uncommitted changes.
   *
   * @param worktree worktree to inspect
   * @param environment client environment of the main repository
   * @param token cancellation token
   * @return true if the worktree reports no status entries or is not a Git worktree
   * @throws DiffException if worktree status cannot be gathered
   */
  public static boolean isWorktreeClean(@NotNull Path worktree, @NotNull ClientEnvironment environment, @NotNull CancelToken token) throws DiffException {
    // A missing directory or a missing .git entry counts as clean; NOFOLLOW_LINKS means a
    // symlinked .git still counts as present.
    if (!Files.isDirectory(worktree) || !Files.exists(worktree.resolve(".git"), LinkOption.NOFOLLOW_LINKS)) {
      return true;
    }

    // A separate environment rooted at the worktree makes status reflect the worktree's files, not
    // the main checkout; try-with-resources closes it.
    try (ClientEnvironment workEnvironment = environment.getClientFactory().createClientEnvironment(new RepositoryPath(worktree))) {
      return workEnvironment.getStatusReader().getStatus(false, false, token).isEmpty();
    }
  }

  @NotNull
  private static AgentSessionRecord runAgent(@NotNull AgentRunRegistry registry, @Nullable ClientFactory clientFactory, boolean reuseBranch, @NotNull LiveAgentRun liveRun, @NotNull AgentSession session) {
    return executeAgentRun(registry, clientFactory, reuseBranch, liveRun, session);
  }

  @Nullable
  private static LiveAgentRun createRun(@NotNull AgentRunRegistry registry, @NotNull UUID runId, @NotNull AgentLocation location, @NotNull AgentSession session, @NotNull String prompt, @NotNull CodexSettingsValues settings, @Nullable String sessionId, int index, @NotNull RunSettings runSettings, @Nullable CommitId baseCommit, boolean isNew, boolean reuseBranch) {
    return registry.create(runId, location, session.getCommandLine(), prompt, session.getName(), settings, sessionId, index, runSettings, baseCommit, isNew, reuseBranch);
  }

  @Nullable
  private static AgentResponse interpretOutput(@NotNull AgentOutputInterpreter interpreter, @NotNull List outputLines) {
    try {
      // An interpreter that does not support interpretation or fails while reading yields null,
      // and the status then depends only on cancellation and the process result.
      return interpreter.interpret(outputLines);
    } catch (UnsupportedOperationException | IOException ignored) {
      return null;
    }
  }

  @NotNull
  private static AgentSessionRecord executeAgentRun(@NotNull AgentRunRegistry registry, @Nullable ClientFactory clientFactory, boolean reuseBranch, @NotNull LiveAgentRun liveRun, @NotNull AgentSession session) {
    // Branch preparation and the final branch update both depend on the run having a base commit;
    // runs without one skip all Git work.
    boolean isNew = liveRun.getBaseCommit() != null;
    AgentSessionRecord finalRecord;
    try {
      RunState status;
      String errorMessage;
      Integer exitCode;
      try {
        // Everything from begin through interpretation shares the catch blocks below, so a branch
        // or worktree setup failure is recorded like a process failure.
        registry.begin(liveRun);
        prepareLaunch(registry, clientFactory, liveRun);
        logInvocation(liveRun, session);
        AgentRunResult result = session.run(new AgentEventForwarder(registry, liveRun), liveRun.getCancelToken(), liveRun.getRunContext());
        AgentSessionRecord record = liveRun.getRecord();
        AgentResponse response = interpretOutput(liveRun.getSession(), record.getOutputLines());
        // The target only moves when the interpreter reports a commit that differs from the
        // recorded head: with head X and reported commit Y, the target becomes Y.
        if (response != null && response.getCommit() != null && !Objects.equals(record.getHead(), response.getCommit())) {
          registry.setTarget(liveRun, response.getCommit());
        }
        status = determineStatus(liveRun, result, response);
        errorMessage = response != null ? response.getSummary() : null;
        exitCode = result.getExitCode();
      } catch (IOException ex) {
        // A failure that follows cancellation is reported as CANCELLED, otherwise FAILED; no exit
        // code is known in either case.
        status = liveRun.getCancelToken().isCancelled() ? RunState.CANCELLED : RunState.FAILED;
        errorMessage = describeError(ex);
        exitCode = null;
      } catch (DiffException ex) {
        status = liveRun.getCancelToken().isCancelled() ? RunState.CANCELLED : RunState.FAILED;
        errorMessage = describeError(ex);
        exitCode = null;
      }
      // The branch update runs even after a failed or cancelled run, and its own failure overrides
      // the earlier status with FAILED.
      if (isNew && clientFactory != null) {
        try {
          updateAgentBranch(registry, clientFactory, reuseBranch, liveRun);
        } catch (IOException ex) {
          status = RunState.FAILED;
          errorMessage = describeError(ex);
          exitCode = null;
        } catch (DiffException ex) {
          status = RunState.FAILED;
          errorMessage = describeError(ex);
          exitCode = null;
        }
      }
      // finish is only reached when no unchecked exception escaped, whereas end and removal below
      // always run.
      registry.finish(liveRun, status, errorMessage, exitCode);
    } finally {
      registry.end(liveRun);
      // The record is captured after end and before the run is removed from the registry.
      finalRecord = liveRun.getRecord();
      registry.remove(liveRun.getKey());
    }
    return finalRecord;
  }

  private static void logInvocation(@NotNull LiveAgentRun liveRun, @NotNull AgentSession session) {
    AgentSessionRecord record = liveRun.getRecord();
    List<String> commandLine = session.getCommandLine();
    LOG.info("Invoking Agent (runId='" + record.getRunId() + "', conversationId='" + record.getConversationId() + "', agentBackend='" + record.getBackend().getProviderId() + "', commandLine='" + ShellQuoter.quote(commandLine) + "', prompt='" + truncatePrompt(record.getPrompt()) + "')");
  }

  @NotNull
  private static String truncatePrompt(@NotNull String prompt) {
    // Line breaks become spaces so the log entry stays on one line; a 150-character prompt is
    // logged as its first 100 characters plus "...".
    String normalized = prompt.replace('\r', ' ').replace('\n', ' ');
    return normalized.length() > 100 ? normalized.substring(0, 100) + "..." : normalized;
  }

  /**
   * Publishes the branch target before the agent process starts.
   */
  private static void prepareLaunch(@NotNull AgentRunRegistry registry, @Nullable ClientFactory clientFactory, @NotNull LiveAgentRun liveRun) throws IOException, DiffException {
    CommitId baseCommit = liveRun.getBaseCommit();
    // Without a base commit there is no branch to create and no worktree to prepare.
    if (baseCommit == null) {
      return;
    }

    AgentRunData run = requireConversationRun(liveRun);

    try (ClientEnvironment environment = requireClientFactory(clientFactory, liveRun).createClientEnvironment(run.getRepositoryLocation())) {
      RefName branch = run.getBranch();
      CommitId existingHead = resolveBranchHead(environment, branch);
      // An existing branch is an error for a fixed branch; otherwise its current head is adopted
      // with false, while a missing branch is created at the base commit and recorded with true.
      if (existingHead != null) {
        if (liveRun.isBranchFixed()) {
          throw new DiffException("Agent launcher branch already exists: " + branch.getBranchName());
        }
        registry.setBranch(liveRun, existingHead, false);
      } else {
        environment.getBranchCreator().create(branch, new StartCommit(baseCommit), false, RefUpdateFlags.DEFAULT);
        registry.setBranch(liveRun, baseCommit, true);
      }
      // The worktree is prepared only after the branch exists, because worktree creation checks
      // out that branch.
      prepareWorktree(environment, run);
    }
  }

  /**
   * Applies the final branch target recorded after process completion.
   */
  private static void updateAgentBranch(@NotNull AgentRunRegistry registry, @Nullable ClientFactory clientFactory, boolean reuseBranch, @NotNull LiveAgentRun liveRun) throws IOException, DiffException {
    CommitId finalCommit = liveRun.getTargetCommit();
    // A run that never got a target commit leaves the branch untouched.
    if (finalCommit == null) {
      return;
    }

    AgentRunData run = requireConversationRun(liveRun);
    RefName branch = run.getBranch();

    try (ClientEnvironment environment = requireClientFactory(clientFactory, liveRun).createClientEnvironment(run.getRepositoryLocation())) {
      CommitId headCommit = resolveBranchHead(environment, branch);
      // With no branch head the plan is unchanged; a head that differs from the final commit
      // yields a plan targeting that head without deletion; a matching head yields deletion only
      // when updates are allowed.
      UpdatePlan plan = AgentBranches.planUpdate(run.getTargets(), branch, finalCommit, liveRun.isUpdateAllowed(), headCommit);
      // The registry target changes only when appliesTo accepts the run's targets, and
      // resolveTarget picks the commit from the plan's targets.
      if (plan.appliesTo(run.getTargets())) {
        registry.setTarget(liveRun, run.resolveTarget(plan.getTargets()));
      }
      // Short-circuit order matters: the worktree is only touched when deletion is planned, and
      // the branch survives whenever removeWorktree returns false.
      if (plan.isDeleteBranch() && removeWorktree(environment, run, reuseBranch)) {
        environment.getBranchRemover().remove(branch, RefUpdateFlags.DEFAULT);
      }
    }
  }

  /**
   * Creates the conversation owned worktree when it is managed and not yet registered.
   */
  private static void prepareWorktree(@NotNull ClientEnvironment environment, @NotNull AgentRunData run) throws DiffException {
    // Unmanaged worktrees are never created here.
    if (!run.isWorktreeManaged()) {
      return;
    }

    Path worktreeDir = run.getWorktree();
    // An already registered worktree is reused as is.
    if (validateWorktree(environment, run, worktreeDir, "preparing")) {
      return;
    }

    try {
      // The parent storage root must exist before the worktree manager creates the directory; an
      // IO failure there is wrapped as a DiffException.
      Path parent = worktreeDir.getParent();
      if (parent != null) {
        AgentPaths.openStorageFromPath(parent).ensureRootExists();
      }
    } catch (IOException ex) {
      throw new DiffException("Could not create Agent worktree directory.", ex);
    }

    environment.getWorktreeManager().create(worktreeDir, run.getBranch(), RefUpdateFlags.DEFAULT, ProjectContext.NONE);
  }

  /**
   * Removes the conversation owned worktree if it has no uncommitted changes.
   */
  private static boolean removeWorktree(@NotNull ClientEnvironment environment, @NotNull AgentRunData run, boolean reuseBranch) throws DiffException {
    // Unmanaged or unregistered worktrees return true so branch deletion can proceed without any
    // removal.
    if (!run.isWorktreeManaged()) {
      return true;
    }

    Path worktreeDir = run.getWorktree();
    if (!validateWorktree(environment, run, worktreeDir, "removing")) {
      return true;
    }
    // A worktree with uncommitted changes is kept, and returning false also keeps the branch, so
    // that work stays reachable.
    if (!isWorktreeClean(worktreeDir, environment, CancelToken.NONE)) {
      return false;
    }

    // When a lock is taken it covers both the storage record and the removal; a null guard is
    // allowed, and try-with-resources skips closing it.
    try (LockGuard ignored = openSessionStorage(run, reuseBranch)) {
      if (reuseBranch) {
        Path commonDir = run.getRepositoryLocation().getCommonDir();
        // This IOException, like any storage failure in the block, is rewrapped as a DiffException
        // below.
        if (commonDir == null) {
          throw new IOException("Agent managed worktree requires a repository common root.");
        }
        ContentKey key = AgentPaths.openAgent(commonDir, run.getConversationId()).toAgentPath(worktreeDir);
        new LockGuardFactory().recordWorktreeRemoved(commonDir, key, run.getConversationId(), true);
      }
      environment.getWorktreeManager().remove(worktreeDir, RefUpdateFlags.DEFAULT);
    } catch (IOException ex) {
      throw new DiffException("Could not update Agent session storage while removing the managed worktree.", ex);
    }
    return true;
  }

  @Nullable
  private static LockGuard openSessionStorage(@NotNull AgentRunData run, boolean reuseBranch) throws IOException {
    // No store lock is needed unless session storage is being updated, or when the run has no
    // store path.
    if (!reuseBranch) {
      return null;
    }
    Path storePath = run.getStorePath();
    if (storePath == null) {
      return null;
    }
    return new LockGuardFactory().lockStore(storePath);
  }

  /**
   * Tells whether the worktree is registered, logging details if the worktree state is invalid.
   */
  private static boolean validateWorktree(@NotNull ClientEnvironment environment, @NotNull AgentRunData run, @NotNull Path worktreeDir, @NotNull String action) throws DiffException {
    // The normalized form is computed only for the warning below.
    Path requestedPath = normalizePath(worktreeDir);
    try {
      return isRegisteredWorktree(environment.getRepository(), worktreeDir);
    } catch (DiffException ex) {
      // State is read again only to log the registered paths and the error; the original exception
      // is rethrown unchanged.
      WorktreeState state = WorktreeState.read(environment.getRepository());
      LOG.warn("Invalid Agent worktree state while " + action + " managed worktree (conversationId='" + run.getConversationId() + "', agentBackend='" + run.getBackend().getProviderId() + "', repositoryRoot='" + run.getRepositoryLocation().getRoot() + "', repoCommonRoot='" + run.getRepositoryLocation().getCommonDir() + "', repositoryAdminRoot='" + environment.getRepository().getCommonDir() + "', requestedWorktree='" + worktreeDir + "', normalizedWorktree='" + requestedPath + "', registeredWorktrees=" + (state != null ? state.getRegistered() : null) + ", worktreeStateError='" + (state != null ? state.getError() : null) + "')");
      throw ex;
    }
  }

  /**
   * Produces one stable path representation for git storage comparisons.
   */
  @NotNull
  private static Path normalizePath(@NotNull Path path) {
    // Normalization is purely syntactic, so symbolic links are not resolved and two paths reaching
    // one directory through different links still compare unequal.
    return path.toAbsolutePath().normalize();
  }

  @Nullable
  private static CommitId resolveBranchHead(@NotNull ClientEnvironment environment, @NotNull RefName branch) throws RepositoryException, ObjectException, RefException {
    // Callers treat a null result as a branch that does not exist.
    return BranchLookup.open(environment.getRepository().getAdminDir(), false).resolve(branch);
  }

  /**
   * Returns the explicitly injected client factory for one launcher run.
   */
  @NotNull
  private static ClientFactory requireClientFactory(@Nullable ClientFactory clientFactory, @NotNull LiveAgentRun run) throws IOException {
    // There is no default factory; any Git work without an injected one fails.
    if (clientFactory != null) {
      return clientFactory;
    }
    throw new IOException("Agent launcher context requires a client environment factory for conversation " + run.getLocation().getConversationId() + ".");
  }

  /**
   * Returns the conversation-backed run data of the launcher run.
   */
  @NotNull
  private static AgentRunData requireConversationRun(@NotNull LiveAgentRun run) throws IOException {
    // Only runs backed by conversation run data can own a branch or worktree.
    AgentRunData contextRun = run.getRunData();
    if (contextRun != null) {
      return contextRun;
    }
    throw new IOException("Agent launcher context requires a conversation-backed run.");
  }

  @NotNull
  private static StartState resolveStartState(@NotNull AgentLocation location, @NotNull BackendRegistry backends, @NotNull OutputInterpreterFactory interpreters) {
    Path storageDir = location.getStorageDirectory();
    // Without a storage directory there is no history, so the run starts fresh.
    if (storageDir == null) {
      return StartState.fresh(location.getConversationId());
    }
    try {
      ConversationHead head = AgentConversationStore.loadConversation(storageDir, location.getConversationId(), backends, interpreters);
      if (head != null) {
        // The new run takes the index after the last stored one, so a conversation whose last
        // index is 4 continues at 5.
        return new StartState(head.getLastIndex() + 1, head.getSettings());
      }
      return StartState.fresh(location.getConversationId());
    } catch (IOException e) {
      return StartState.fresh(location.getConversationId());
    }
  }

  /**
   * Determines the overall run status from the agent run and its interpreted output together.
   *
   * @param liveRun the agent run
   * @param result the agent run result
   * @param response the interpreted output, or {@code null} if none is available
   * @return the overall {@link RunState}
   */
  @NotNull
  private static RunState determineStatus(@NotNull LiveAgentRun liveRun, @NotNull AgentRunResult result, @Nullable AgentResponse response) {
    // Cancellation is checked first, so a cancelled process with a failing exit still reports
    // CANCELLED; after that a failed process, then an error reported in the response, mean FAILED.
    if (liveRun.getCancelToken().isCancelled()) {
      return RunState.CANCELLED;
    }
    if (!result.isSuccessful()) {
      return RunState.FAILED;
    }
    if (response != null && response.isError()) {
      return RunState.FAILED;
    }
    return RunState.COMPLETED;
  }
}

/*
 * Wraps one diff computation as a Runnable. The constructor keeps the commit, hash, ref, name,
 * parent and repository as fields and builds a DiffWorker from the handle, settings and options.
 * run logs a debug line and then calls the worker's work once.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CachedDiffTask implements Runnable {
  @NotNull
  final Commit commit;
  @NotNull
  final DiffHash hash;
  @NotNull
  final String ref;
  @NotNull
  final String commitName;
  @Nullable
  final CommitId parentCommit;
  @NotNull
  final RepoRef repo;
  @NotNull
  final String logPrefix;
  @NotNull
  final DiffWorker worker;

  public CachedDiffTask(
      @NotNull final RepoHandle handle,
      @NotNull final Commit commit,
      @NotNull final DiffHash hash,
      @NotNull final String ref,
      @NotNull final String commitPresentationId,
      @NotNull final String commitName,
      @Nullable final CommitId parentCommit,
      @NotNull final RepoRef repo,
      @NotNull final RepoSettings options,
      @NotNull final DiffOptions diffOptions,
      @NotNull final String logPrefix
  ) {
    this.commit = commit;
    this.hash = hash;
    this.ref = ref;
    this.commitName = commitName;
    this.parentCommit = parentCommit;
    this.repo = repo;
    this.logPrefix = logPrefix;

    // The handle, presentation id and both option objects reach only the worker and are not stored
    // on this task.
    worker = new DiffWorker(
        handle,
        commit,
        ref,
        commitPresentationId,
        repo,
        options,
        diffOptions,
        logPrefix
    );
  }

  @Override
  public void run() {
    // The log line names the repository and commit, so each run of the task can be matched to its
    // work.
    LoggerFactory.getLogger("norterex.diff.cache").debug(logPrefix + "Starting runnable for '" + repo.getName() + "' and commit " + commit.id());
    worker.work();
  }
}

package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CachedDiffTask implements Runnable {
  @NotNull
  final Commit context;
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
      @NotNull final Commit context,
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
    this.context = context;
    this.hash = hash;
    this.ref = ref;
    this.commitName = commitName;
    this.parentCommit = parentCommit;
    this.repo = repo;
    this.logPrefix = logPrefix;

    worker = new DiffWorker(
        handle,
        context,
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
    LoggerFactory.getLogger("norterex.diff.cache").debug(logPrefix + "Starting runnable for '" + repo.getName() + "' and commit " + context.id());
    worker.work();
  }
}

/*
 * ContentProvider bound to one repository handle and one commit. runSync runs the task at once on
 * the calling thread and ignores the name, lock mode and context. readBlob reads through the
 * environment's blob reader.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RepositoryContentProvider implements ContentProvider {
  @NotNull
  private final RepoHandle repository;
  @NotNull
  private final CommitId commit;

  public RepositoryContentProvider(
      @NotNull final RepoHandle repository,
      @NotNull final CommitId commit
  ) {
    this.repository = repository;
    this.commit = commit;
  }

  @Override
  @NotNull
  public RepoHandle getRepository() {
    return repository;
  }

  @Override
  public void runSync(
      @NotNull final String name,
      @NotNull final LockMode lockMode,
      @NotNull final Runnable runnable,
      @NotNull final Context context
  ) {
    runnable.run();
  }

  @Override
  @NotNull
  public byte[] readBlob(
      @NotNull final ClientEnvironment env,
      final int index,
      @Nullable final Integer maxLineLength
  ) throws DiffException {
    // The index is passed as index + 1, so index 0 reaches the reader as 1; the two middle
    // arguments are always null.
    return env.getBlobReader().read(commit, null, null, index + 1, maxLineLength);
  }
}

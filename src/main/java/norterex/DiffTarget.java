package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DiffTarget {
  final RepositoryRef repository;
  final CommitId commit;
  final FileMode branch;

  public DiffTarget(@NotNull final RepositoryRef repository, @Nullable final CommitId changeSetId, @Nullable final FileMode changeSetBranch) {
    this.repository = repository;
    this.commit = changeSetId;
    this.branch = changeSetBranch;
  }
}

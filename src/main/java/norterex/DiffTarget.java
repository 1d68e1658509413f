package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DiffTarget {
  final FileRevision repository;
  final CommitId commit;
  final BranchRef branch;

  public DiffTarget(@NotNull final FileRevision repository, @Nullable final CommitId changeSetId, @Nullable final BranchRef changeSetBranch) {
    this.repository = repository;
    this.commit = changeSetId;
    this.branch = changeSetBranch;
  }
}

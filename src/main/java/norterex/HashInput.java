package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// The patch of a commit against its first parent (or of a root commit), as the diff hash reads it.
final class HashInput {
  final byte @NotNull [] patch;

  private HashInput(byte @NotNull [] patch) {
    this.patch = patch;
  }

  @NotNull
  static HashInput of(@NotNull CommitId commit, @Nullable CommitId firstParent, @NotNull ContentStore store) throws DiffException {
    return new HashInput(firstParent != null
                         ? store.git("diff-tree", "-p", "--no-color", firstParent.asString(), commit.asString())
                         : store.git("diff-tree", "-p", "--no-color", "--root", "--no-commit-id", commit.asString()));
  }
}

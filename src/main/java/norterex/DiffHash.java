/*
 * Builds a key for a commit's diff from a HashBuilder. It can mix in the commit with its first
 * parent and the commit's stored diff hash, each chosen by a flag. Equality and hashCode use only
 * the built string, so two keys match whenever their inputs build the same string.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DiffHash {
  private final String key;

  @NotNull
  public static DiffHash create(
      @NotNull final CommitId commitId,
      @NotNull final ContentStore contentStore,
      final boolean includeParent,
      final boolean includeMetadata
  ) throws DiffException {
    final CommitFile commitFile = contentStore.getFile(commitId);

    final HashBuilder hashBuilder = HashBuilder.create();

    if (includeParent) {
      final List<CommitId> parents = commitFile.getParents();
      // Only the first parent is used; a commit with no parents passes null to HashInput.
      final CommitId parent =
          parents.size() >= 1
              ? parents.getFirst()
              : null;
      final HashInput hashInput = HashInput.of(commitFile.getId(), parent, contentStore);
      hashBuilder.add(hashInput);
    }

    if (includeMetadata) {
      final String diffHash = commitFile.getDiffHash();
      // A commit without a stored diff hash adds nothing to the builder rather than failing.
      if (diffHash != null) {
        hashBuilder.add(diffHash);
      }
    }

    return new DiffHash(hashBuilder.build());
  }

  private DiffHash(@NotNull final String key) {
    this.key = key;
  }

  @Override
  public int hashCode() {
    return this.key.hashCode();
  }

  @Override
  public boolean equals(@Nullable final Object o) {
    // Null or any other type is never equal.
    if (o instanceof DiffHash) {
      return this.key.equals(((DiffHash) o).key);
    }
    return false;
  }
}

package norterex;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// The patch of a commit against its first parent (or of a root commit), as the diff hash reads it.
final class HashInput {
  final byte @NotNull [] patch;

  private HashInput(byte @NotNull [] patch) {
    this.patch = patch;
  }

  // The ids of the file versions a commit writes, with those it replaces if `includeParent`.
  @NotNull
  static Set<CommitId> idsOf(@NotNull CommitRef commit, boolean includeParent, @NotNull ContentStore store)
    throws DiffException {
    final Set<CommitId> ids = new LinkedHashSet<>();
    for (String line : new String(store.git("diff-tree", "-r", "--root", "--no-commit-id", commit.getId().asString()),
                                  StandardCharsets.UTF_8).split("\n")) {
      final String[] fields = line.split("[ \t]");
      if (fields.length > 4) {
        for (String id : includeParent ? List.of(fields[2], fields[3]) : List.of(fields[3])) {
          if (!id.matches("0+")) {
            ids.add(new CommitId(id));
          }
        }
      }
    }
    return ids;
  }

  @NotNull
  static HashInput of(@NotNull CommitId commit, @Nullable CommitId firstParent, @NotNull ContentStore store) throws DiffException {
    return new HashInput(firstParent != null
                         ? store.git("diff-tree", "-p", "--no-color", firstParent.asString(), commit.asString())
                         : store.git("diff-tree", "-p", "--no-color", "--root", "--no-commit-id", commit.asString()));
  }
}

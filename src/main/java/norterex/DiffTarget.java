/*
 * Holds a file revision with an optional blob id and file mode, either of which may be null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DiffTarget {
  final FileRevision repository;
  final CommitId blob;
  final FileMode fileMode;

  public DiffTarget(@NotNull final FileRevision repository, @Nullable final CommitId blob, @Nullable final FileMode fileMode) {
    this.repository = repository;
    this.blob = blob;
    this.fileMode = fileMode;
  }
}

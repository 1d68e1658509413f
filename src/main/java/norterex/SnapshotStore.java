/*
 * Maps file revisions to the snapshots made so far, filled by createSnapshot and read by
 * findSnapshot, and keeps the charset callers decode lines with.
 */
package norterex;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// The line-history snapshots computed so far, by file version.
final class SnapshotStore {
  @NotNull
  private final Charset charset;
  private final Map<FileRevision, Snapshot> snapshots = new HashMap<>();

  SnapshotStore(@NotNull Charset charset) {
    this.charset = charset;
  }

  @Nullable
  Snapshot findSnapshot(@NotNull FileRevision revision) {
    return snapshots.get(revision);
  }

  @NotNull
  Charset charset() {
    return charset;
  }

  @NotNull
  Snapshot createSnapshot(@NotNull ContentId id, boolean treatAsBinary, boolean regularFile) {
    final Snapshot snapshot = new Snapshot(id, treatAsBinary, regularFile);
    // The key is the owner's commit id plus its path, so a second snapshot for the same commit and
    // path replaces the first in the map.
    snapshots.put(new FileRevision(id.commit().getId(), id.path()), snapshot);
    return snapshot;
  }

  void linkSnapshots(@NotNull Snapshot newer, @Nullable Snapshot older, boolean premergeMerge) {
    // Only forwards to Snapshot.link; the map is left as it is.
    newer.link(older, premergeMerge);
  }
}

package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// A commit as the content store reads it: id, parents and its "diff-hash" trailer.
record CommitFile(@NotNull CommitId getId, @NotNull List<CommitId> getParents, @Nullable String getDiffHash) {
}

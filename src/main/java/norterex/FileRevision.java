package norterex;

import org.jetbrains.annotations.NotNull;

// A file (path) at a commit.
record FileRevision(@NotNull CommitId getId, @NotNull ContentKey contentKey) {
}

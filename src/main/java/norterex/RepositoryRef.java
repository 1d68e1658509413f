package norterex;

import org.jetbrains.annotations.NotNull;

// A file (path) at a commit.
record RepositoryRef(@NotNull CommitId getId, @NotNull ContentKey contentKey) {
}

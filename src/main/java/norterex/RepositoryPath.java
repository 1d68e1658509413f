package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** A directory inside some git worktree. */
record RepositoryPath(@NotNull Path path) {
}

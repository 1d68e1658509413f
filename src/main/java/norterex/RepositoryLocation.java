/*
 * Asks git once for three absolute paths of a directory's worktree and keeps them as a record with
 * getter aliases.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A git worktree: its root, the common git directory and its own git (admin) directory. */
record RepositoryLocation(@NotNull Path root, @Nullable Path commonDir, @NotNull Path adminDir) {

    static @NotNull RepositoryLocation of(@NotNull Path directory) throws IOException {
        final String[] lines = GitCommand.run(directory, "rev-parse", "--path-format=absolute",
                "--show-toplevel", "--git-common-dir", "--absolute-git-dir").strip().split("\n");
        return new RepositoryLocation(Path.of(lines[0]), Path.of(lines[1]), Path.of(lines[2]));
    }

    @NotNull Path getRoot() {
        return root;
    }

    @Nullable Path getCommonDir() {
        return commonDir;
    }

    @NotNull Path getAdminDir() {
        return adminDir;
    }
}

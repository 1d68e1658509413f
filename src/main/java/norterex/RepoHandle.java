/*
 * Identifies a repository by its absolute, normalized root path and, optionally, by git's common
 * directory. open asks git for the common directory as an absolute path. Equality, hash code and
 * toString depend only on the root, so two handles with the same root but different common
 * directories count as equal.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A repository as the agent parts know it: its root and the common git directory of its worktrees. */
public final class RepoHandle {

    private final @NotNull Path root;
    private final @Nullable Path commonRoot;

    RepoHandle(@NotNull Path root, @Nullable Path commonRoot) {
        // Normalizing makes "repo/./x" and "repo/x" the same path, which equals and hashCode rely
        // on.
        this.root = root.toAbsolutePath().normalize();
        this.commonRoot = commonRoot != null ? commonRoot.toAbsolutePath().normalize() : null;
    }

    static @NotNull RepoHandle open(@NotNull Path root) throws IOException {
        // strip removes the trailing newline from git's output before the text is parsed as a
        // path.
        final String commonDir = GitCommand.run(root, "rev-parse", "--path-format=absolute", "--git-common-dir").strip();
        return new RepoHandle(root, Path.of(commonDir));
    }

    @NotNull Path getRoot() {
        return root;
    }

    @Nullable Path getCommonRoot() {
        return commonRoot;
    }

    @Nullable Path path() {
        return root;
    }

    @NotNull String name() {
        // getFileName is null for a filesystem root such as "/", and then the whole path string is
        // used as the name.
        final Path name = root.getFileName();
        return name != null ? name.toString() : root.toString();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RepoHandle other && root.equals(other.root);
    }

    @Override
    public int hashCode() {
        return root.hashCode();
    }

    @Override
    public String toString() {
        return root.toString();
    }
}

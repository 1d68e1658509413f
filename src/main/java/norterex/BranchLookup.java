/*
 * Resolves a ref to its commit by running git for-each-ref against a git directory.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Reads ref heads from a git directory. */
final class BranchLookup {

    private final @NotNull Path gitDir;

    private BranchLookup(@NotNull Path gitDir) {
        this.gitDir = gitDir;
    }

    static @NotNull BranchLookup open(@NotNull Path adminDir, boolean writable) throws RepositoryException {
        // Only checks that the path is a directory; nothing is read until `resolve`.
        if (!adminDir.toFile().isDirectory()) {
            throw new RepositoryException("No git directory: " + adminDir);
        }
        return new BranchLookup(adminDir);
    }

    @Nullable CommitId resolve(@NotNull RefName ref) throws RefException {
        final String output;
        try {
            // The ref name serves as the pattern, and each output line reads "refname objectname".
            output = GitCommand.run(gitDir, "--git-dir=" + gitDir, "for-each-ref", "--format=%(refname) %(objectname)", ref.getName());
        } catch (IOException e) {
            // I/O failures become a `RefException` that keeps the cause's message.
            throw new RefException("Could not read " + ref.getName() + ": " + e.getMessage());
        }
        for (String line : output.split("\n")) {
            final int space = line.indexOf(' ');
            // Only a line whose name equals the full ref name is taken, since the pattern can list
            // other refs too. The result is null when no line matches.
            if (space > 0 && line.substring(0, space).equals(ref.getName())) {
                return new CommitId(line.substring(space + 1).strip());
            }
        }
        return null;
    }
}

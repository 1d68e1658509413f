/*
 * Reads `git worktree list --porcelain` for a repository and keeps the path from each "worktree "
 * line as a registered worktree. A missing root directory gives null. A failed git run gives an
 * empty state carrying the error message instead of throwing.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The worktrees git has registered for a repository. */
final class WorktreeState {

    private final @NotNull List<Path> registered;
    private final @Nullable String error;

    private WorktreeState(@NotNull List<Path> registered, @Nullable String error) {
        this.registered = registered;
        this.error = error;
    }

    static @Nullable WorktreeState read(@NotNull RepositoryLocation repository) throws DiffException {
        if (!Files.isDirectory(repository.getRoot())) {
            return null;
        }
        final String output;
        try {
            output = GitCommand.run(repository.getRoot(), "worktree", "list", "--porcelain");
        } catch (IOException e) {
            return new WorktreeState(List.of(), e.getMessage());
        }
        final List<Path> registered = new ArrayList<>();
        // Porcelain output starts each worktree block with "worktree <path>"; other lines, such as
        // HEAD or branch, are ignored.
        for (String line : output.split("\n")) {
            if (line.startsWith("worktree ")) {
                registered.add(Path.of(line.substring("worktree ".length())));
            }
        }
        return new WorktreeState(List.copyOf(registered), null);
    }

    @NotNull List<Path> getRegistered() {
        return registered;
    }

    @Nullable String getError() {
        return error;
    }
}

/*
 * Wraps one repository's location and runs git in its root for status, branch and worktree
 * operations. Each getter returns a small functional object whose calls all go through git().
 * git() runs the command with optional stdin at the root and turns an IOException into a
 * DiffException. Each call to the blob reader and repo store getters makes a new object, from this
 * environment or from its root.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Git operations on one repository, through git's command line. */
public final class ClientEnvironment implements AutoCloseable {

    interface StatusReader {
        @NotNull Collection<String> getStatus(boolean ignored, boolean submodules, @NotNull CancelToken token) throws DiffException;
    }

    interface BranchCreator {
        void create(@NotNull RefName branch, @NotNull StartCommit start, boolean force, @NotNull RefUpdateFlags flags) throws DiffException;
    }

    interface BranchRemover {
        void remove(@NotNull RefName branch, @NotNull RefUpdateFlags flags) throws DiffException;
    }

    interface WorktreeManager {
        void create(@NotNull Path path, @NotNull RefName branch, @NotNull RefUpdateFlags flags, @NotNull ProjectContext context) throws DiffException;

        void remove(@NotNull Path path, @NotNull RefUpdateFlags flags) throws DiffException;
    }

    private final @NotNull ClientFactory clientFactory;
    private final @NotNull RepositoryLocation repository;

    ClientEnvironment(@NotNull ClientFactory clientFactory, @NotNull RepositoryLocation repository) {
        this.clientFactory = clientFactory;
        this.repository = repository;
    }

    @NotNull ClientFactory getClientFactory() {
        return clientFactory;
    }

    @NotNull RepositoryLocation getRepository() {
        return repository;
    }

    @NotNull StatusReader getStatusReader() {
        // Porcelain output is split on newlines and blank lines are dropped, so "?? a\n\n" yields
        // just ["?? a"]. The two flags pick git's include or exclude form of --ignored and
        // --ignore-submodules.
        return (ignored, submodules, token) -> Arrays.stream(git(null, "status", "--porcelain",
                        ignored ? "--ignored" : "--ignored=no", submodules ? "--ignore-submodules=none" : "--ignore-submodules=all")
                .split("\n")).filter(line -> !line.isBlank()).toList();
    }

    @NotNull BranchCreator getBranchCreator() {
        // Without force the branch is created with --no-track, so it gets no upstream. With force,
        // an existing branch of that name is reset to the start commit.
        return (branch, start, force, flags) -> git(null, "branch", force ? "--force" : "--no-track",
                branch.getBranchName(), start.commit().asString());
    }

    @NotNull BranchRemover getBranchRemover() {
        // -D deletes the branch even when it is not merged.
        return (branch, flags) -> git(null, "branch", "-D", branch.getBranchName());
    }

    @NotNull WorktreeManager getWorktreeManager() {
        return new WorktreeManager() {
            @Override
            public void create(@NotNull Path path, @NotNull RefName branch, @NotNull RefUpdateFlags flags, @NotNull ProjectContext context) throws DiffException {
                git(null, "worktree", "add", path.toString(), branch.getBranchName());
            }

            @Override
            public void remove(@NotNull Path path, @NotNull RefUpdateFlags flags) throws DiffException {
                git(null, "worktree", "remove", path.toString());
            }
        };
    }

    @NotNull BlobReader getBlobReader() {
        return new BlobReader(this);
    }

    @NotNull RepoStores getRepoStores() {
        return new RepoStores(repository.getRoot());
    }

    /**
     * The IOException's message becomes the DiffException's message, with the original kept as the
     * cause, so callers only deal with DiffException.
     */
    @NotNull String git(@Nullable String input, @NotNull String... arguments) throws DiffException {
        try {
            return GitCommand.runWithInput(repository.getRoot(), input, arguments);
        } catch (IOException e) {
            throw new DiffException(e.getMessage(), e);
        }
    }

    /**
     * Nothing to release: the environment holds only its factory and repository location.
     */
    @Override
    public void close() {
    }
}

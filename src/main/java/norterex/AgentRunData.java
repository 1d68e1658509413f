/*
 * Repository side of a conversation run: the repository, branch, target commits, working directory
 * and optional storage directory. The create factory derives both directories from the
 * conversation id and the repository's common root, and the working directory also depends on
 * whether the worktree is managed.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The repository side of a conversation's run: branch, targets, managed worktree and storage. */
record AgentRunData(@NotNull RepoHandle root, @NotNull RepositoryLocation repositoryLocation,
                    @NotNull String conversationId, @NotNull AgentBackend backend, @NotNull RefName branch,
                    @NotNull List<CommitId> targets, boolean worktreeManaged, @NotNull Path worktree,
                    @Nullable Path storePath) {

    static @NotNull AgentRunData create(@NotNull RepoHandle repo, @NotNull String conversationId,
                                        @NotNull AgentBackend backend, @NotNull RefName branch,
                                        @NotNull List<CommitId> targets, boolean managedWorktree) throws IOException {
        final Path commonRoot = repo.getCommonRoot();
        // Targets are copied, so later changes to the caller's list do not show here.
        return new AgentRunData(repo, RepositoryLocation.of(repo.getRoot()), conversationId, backend, branch,
                List.copyOf(targets), managedWorktree,
                AgentPaths.resolveWorkingDir(repo.getRoot(), commonRoot, conversationId, managedWorktree),
                AgentPaths.resolveOptionalDir(commonRoot, conversationId));
    }

    @NotNull RepositoryLocation getRepositoryLocation() {
        return repositoryLocation;
    }

    @NotNull RefName getBranch() {
        return branch;
    }

    @NotNull List<CommitId> getTargets() {
        return targets;
    }

    @NotNull CommitId resolveTarget(@NotNull List<CommitId> targets) {
        // Uses the list passed in, not the stored targets, and throws NoSuchElementException when
        // that list is empty.
        return targets.getFirst();
    }

    boolean isWorktreeManaged() {
        return worktreeManaged;
    }

    @NotNull Path getWorktree() {
        return worktree;
    }

    @NotNull String getConversationId() {
        return conversationId;
    }

    @Nullable Path getStorePath() {
        return storePath;
    }

    @NotNull AgentBackend getBackend() {
        return backend;
    }
}

/*
 * Queued deletion entry pairing a pending-deletion key with the repository handle it applies to.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record QueuedPendingDeletion(@NotNull PendingDeletionKey key, @NotNull RepoHandle repo) {

    @NotNull PendingDeletionKey getKey() {
        return key;
    }

    @NotNull RepoHandle getRepo() {
        return repo;
    }
}

/*
 * Guards conversation storage with one reentrant lock per directory and deletes it in stages.
 * writePendingMarker schedules a deletion: it writes a pending marker and moves the live directory
 * to its deleting name, or, when there is no live directory, creates a deleting directory holding
 * only the marker. deleteConversationStorage then removes everything except the agent home, the
 * marker and the failure report. finishDeletion removes the rest, with the marker last, and then
 * removes the directory itself. Either stage can first refuse when a file is newer than the time
 * recorded in the marker, so a half-done deletion still carries the marker that isPendingDeletion
 * looks for.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/** Locks of conversation storage and the steps of its crash-safe deletion. */
final class LockGuardFactory {

    private static final ContentKey FAILURE_FILE = ContentKey.of("_DELETE_FAILURE");
    private static final ContentKey HOME_DIR = ContentKey.of("agent-home");

    /**
     * The guard unlocks on close, so use it in try-with-resources. Locks are looked up by the
     * storage root.
     */
    @NotNull LockGuard lock(@NotNull AgentFileSystem storage) {
        return lockPath(storage.getRoot());
    }

    @NotNull LockGuard lockStore(@NotNull Path storePath) throws IOException {
        return lock(AgentPaths.openStorageFromPath(storePath));
    }

    /** Records in the conversation's overview whether its managed worktree (at {@code key}) is removed. */
    @SuppressWarnings("unchecked")
    void recordWorktreeRemoved(@NotNull Path commonDir, @NotNull ContentKey key, @NotNull String id, boolean removed) throws IOException {
        final AgentFileSystem storage = AgentPaths.openAgent(commonDir, id);
        try (LockGuard ignored = lock(storage)) {
            // Returns without writing when there is no overview file or when a deletion is
            // pending.
            if (!storage.isRegularFile(AgentSessionStore.OVERVIEW_FILE) || storage.exists(AgentSessionStore.DELETE_PENDING_FILE)) {
                return;
            }
            final JSONObject overview = AgentSessionStore.parseJsonObject(
                    storage.readString(AgentSessionStore.OVERVIEW_FILE, StandardCharsets.UTF_8));
            // The flag is true only when the worktree is not being removed and its directory still
            // exists. For example, removed=false with the directory gone gives false.
            overview.put("managed_worktree", !removed && storage.isDirectory(key));
            // Rewrites the whole overview. Reading it, changing it and writing it back all happen
            // under the same lock.
            storage.writeString(AgentSessionStore.OVERVIEW_FILE, overview.toJSONString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        }
    }

    boolean writePendingMarker(@NotNull Path commonRoot, @NotNull String id, @NotNull String content) throws IOException {
        final AgentFileSystem agents = AgentPaths.openAgentStorage(commonRoot);
        final ContentKey live = AgentPaths.toAgentDirName(id);
        final ContentKey deleting = AgentPaths.toDeletingDirName(id);
        final Boolean scheduled = StorageLocks.callLocked(agents.subtree(live), () -> {
            // A deleting directory that already exists means a deletion is already scheduled, so
            // this answers false and changes nothing.
            if (agents.exists(deleting)) {
                return false;
            }
            if (agents.isDirectory(live)) {
                // The marker is written before the move, so the directory arrives at its deleting
                // name already carrying it.
                agents.subtree(live).writeString(AgentSessionStore.DELETE_PENDING_FILE, content, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                agents.move(live, deleting);
            } else {
                final AgentFileSystem target = agents.subtree(deleting);
                target.ensureRootExists();
                // CREATE_NEW makes this throw if a marker already exists at that path.
                target.writeString(AgentSessionStore.DELETE_PENDING_FILE, content, StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE_NEW);
            }
            return true;
        });
        // Boolean.TRUE.equals also maps a null result to false.
        return Boolean.TRUE.equals(scheduled);
    }

    boolean isPendingDeletion(@NotNull Path deletingDir) {
        // NOFOLLOW_LINKS means a symbolic link at the marker path does not count as a marker.
        return Files.isRegularFile(deletingDir.resolve(AgentSessionStore.DELETE_PENDING_FILE.getPath()), LinkOption.NOFOLLOW_LINKS);
    }

    @Nullable String readPendingMarker(@NotNull Path commonRoot, @NotNull String id) throws IOException {
        final AgentFileSystem deleting = AgentPaths.openDeleting(commonRoot, id);
        return deleting.isRegularFile(AgentSessionStore.DELETE_PENDING_FILE)
                ? deleting.readString(AgentSessionStore.DELETE_PENDING_FILE, StandardCharsets.UTF_8)
                : null;
    }

    /** Deletes the conversation's files but its agent home, which the cleanup command still uses. */
    void deleteConversationStorage(@NotNull Path commonRoot, @NotNull String id, boolean validateTimestamps) throws IOException {
        final AgentFileSystem deleting = AgentPaths.openDeleting(commonRoot, id);
        if (validateTimestamps) {
            validateTimestamps(deleting, id, Set.of());
        }
        // Only top-level children not in this set are removed. The agent home, the marker and the
        // failure report survive this stage.
        deleteChildren(deleting, Set.of(HOME_DIR, AgentSessionStore.DELETE_PENDING_FILE, FAILURE_FILE));
    }

    /** Deletes the rest of the conversation's storage, the pending-deletion marker last. */
    void finishDeletion(@NotNull Path commonRoot, @NotNull String id, boolean validateTimestamps) throws IOException {
        final AgentFileSystem deleting = AgentPaths.openDeleting(commonRoot, id);
        // An absent deleting directory makes this a no-op, so calling it again after completion is
        // harmless.
        if (!deleting.isDirectory(ContentKey.ROOT)) {
            return;
        }
        if (validateTimestamps) {
            // Files under the agent home are left out of the timestamp check in this stage.
            validateTimestamps(deleting, id, Set.of(HOME_DIR));
        }
        deleteChildren(deleting, Set.of(AgentSessionStore.DELETE_PENDING_FILE));
        // The marker is removed only after every other child. If a step before this throws, the
        // directory keeps its pending-deletion state.
        deleting.deleteIfExists(AgentSessionStore.DELETE_PENDING_FILE);
        deleting.deleteRoot();
    }

    void writeFailureReport(@NotNull Path commonRoot, @NotNull String id, @NotNull String report) throws IOException {
        final AgentFileSystem deleting = AgentPaths.openDeleting(commonRoot, id);
        // Throws instead of creating the directory, so a report can only be added to a deletion
        // that exists.
        if (!deleting.isDirectory(ContentKey.ROOT)) {
            throw new IOException("No pending deletion directory " + deleting.getRoot());
        }
        deleting.writeString(FAILURE_FILE, report, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Gives a diagnostic string such as
     * "conversationDir=absent;deletingDir=present;marker=present". A RuntimeException from path
     * resolution becomes "unknown (...)".
     */
    static @NotNull String describeStorageState(@NotNull Path commonRoot, @NotNull String id) {
        try {
            final Path deleting = AgentPaths.resolveDeletingDir(commonRoot, id);
            return "conversationDir=" + state(AgentPaths.resolveAgentDir(commonRoot, id))
                    + ";deletingDir=" + state(deleting)
                    + ";marker=" + state(deleting.resolve(AgentSessionStore.DELETE_PENDING_FILE.getPath()));
        } catch (RuntimeException e) {
            return "unknown (" + e + ")";
        }
    }

    private static @NotNull String state(@NotNull Path path) {
        return Files.exists(path, LinkOption.NOFOLLOW_LINKS) ? "present" : "absent";
    }

    /** Refuses the deletion when a file was written after the deletion was scheduled. */
    private static void validateTimestamps(@NotNull AgentFileSystem deleting, @NotNull String id,
                                           @NotNull Set<ContentKey> skipped) throws IOException {
        final String content = deleting.readString(AgentSessionStore.DELETE_PENDING_FILE, StandardCharsets.UTF_8);
        // The marker must parse for this conversation. Its scheduled time is the cutoff in
        // milliseconds.
        final long scheduled = PendingDeletionMarker.parse(content, id, deleting.getRoot()).getScheduledMillis();
        deleting.walk(ContentKey.ROOT, new AgentTreeVisitor() {
            @Override
            public boolean visitFile(@NotNull ContentKey file, @NotNull BasicFileAttributes attributes) throws IOException {
                if (!isSkipped(file) && !file.equals(AgentSessionStore.DELETE_PENDING_FILE) && !file.equals(FAILURE_FILE)
                        && attributes.lastModifiedTime().toMillis() > scheduled) {
                    throw new IOException("Agent storage file " + file + " was modified after its deletion was scheduled.");
                }
                return true;
            }

            @Override
            public boolean visitDirectory(@NotNull ContentKey directory, @NotNull BasicFileAttributes attributes) {
                return true;
            }

            private boolean isSkipped(@NotNull ContentKey file) {
                for (ContentKey skip : skipped) {
                    // Matching on the key or on the key followed by "/" keeps a sibling such as
                    // "agent-home2" from counting as inside "agent-home".
                    if (file.getPath().equals(skip.getPath()) || file.getPath().startsWith(skip.getPath() + "/")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static void deleteChildren(@NotNull AgentFileSystem storage, @NotNull Set<ContentKey> kept) throws IOException {
        if (!storage.isDirectory(ContentKey.ROOT)) {
            return;
        }
        for (ContentKey child : storage.list(ContentKey.ROOT)) {
            if (kept.contains(child)) {
                continue;
            }
            // Directories go through deleteVerified and plain files through deleteIfExists.
            if (storage.isDirectory(child)) {
                storage.deleteVerified(child);
            } else {
                storage.deleteIfExists(child);
            }
        }
    }

    private static @NotNull LockGuard lockPath(@NotNull Path directory) {
        final ReentrantLock lock = StorageLocks.lockFor(directory);
        // Blocks until the directory's lock is free. The returned guard releases that same lock.
        lock.lock();
        return lock::unlock;
    }
}

/*
 * Serializes access to an agent storage directory within this JVM by mapping each normalized
 * absolute root path to one shared ReentrantLock. runLocked and runExclusive both go through
 * callLocked, which takes the lock, runs the call and releases the lock in finally even when the
 * call throws. Because the lock is re-entrant, an action holding it can call these methods again
 * for the same storage without deadlocking.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Re-entrant in-process locks, one per Agent storage directory. */
final class StorageLocks {

    interface Action {
        void run() throws IOException;
    }

    interface Call<T> {
        @Nullable T call() throws IOException;
    }

    private static final ConcurrentMap<Path, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private StorageLocks() {
    }

    static void runLocked(@NotNull AgentFileSystem storage, @NotNull Action action) throws IOException {
        callLocked(storage, () -> {
            action.run();
            return null;
        });
    }

    static void runExclusive(@NotNull AgentFileSystem storage, @NotNull Action action) throws IOException {
        runLocked(storage, action);
    }

    static <T> @Nullable T callLocked(@NotNull AgentFileSystem storage, @NotNull Call<T> call) throws IOException {
        final ReentrantLock lock = lockFor(storage.getRoot());
        lock.lock();
        try {
            return call.call();
        } finally {
            lock.unlock();
        }
    }

    static @NotNull ReentrantLock lockFor(@NotNull Path directory) {
        // Normalizing makes a/b/../c and a/c share one lock, and computeIfAbsent creates each lock
        // only once even when threads race; entries are never removed here.
        return LOCKS.computeIfAbsent(directory.toAbsolutePath().normalize(), path -> new ReentrantLock());
    }
}

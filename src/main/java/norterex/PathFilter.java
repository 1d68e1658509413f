/*
 * Watches one directory for created, modified and deleted entries and reports each accepted path
 * to both the observer and the listener. watch always stops any earlier watch first, then
 * registers a new service and runs a blocking poll loop on the executor. stop closes the service,
 * which ends that loop through ClosedWatchServiceException. The observer's accept filters every
 * path before it is reported.
 */
package norterex;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PathFilter {
	private final @NotNull PathObserver observer;
	private final @NotNull TaskScheduler scheduler;
	private final @NotNull SessionSelection sessionSelection;
	private final @NotNull Executor executor;
	private final @NotNull AgentsTab tab;
	private final @NotNull PathListener listener;
	private @Nullable WatchService watcher;

	PathFilter(@NotNull PathObserver observer, @NotNull TaskScheduler scheduler, @NotNull SessionSelection sessionSelection,
	           @NotNull Executor executor, @NotNull AgentsTab tab, @NotNull PathListener listener) {
		this.observer = observer;
		this.scheduler = scheduler;
		this.sessionSelection = sessionSelection;
		this.executor = executor;
		this.tab = tab;
		this.listener = listener;
	}

	boolean accepts(@NotNull Path path) {
		return observer.accept(path);
	}

	void watch(@Nullable Path directory) {
		stop();
		// A null or non-directory path leaves nothing watched, because stop has already run.
		if (directory == null || !Files.isDirectory(directory)) {
			return;
		}
		try {
			final WatchService service = directory.getFileSystem().newWatchService();
			directory.register(service, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY,
					StandardWatchEventKinds.ENTRY_DELETE);
			// The watcher is set only after registration succeeds; if an IOException occurs, it
			// stays null.
			watcher = service;
			executor.execute(() -> poll(service, directory));
		}
		catch (IOException ignored) {
		}
	}

	void stop() {
		final WatchService service = watcher;
		watcher = null;
		if (service != null) {
			try {
				service.close();
			}
			catch (IOException ignored) {
			}
		}
	}

	private void poll(@NotNull WatchService service, @NotNull Path directory) {
		try {
			while (true) {
				// take blocks until events arrive. Closing the service in stop wakes it with
				// ClosedWatchServiceException, which ends the loop.
				final WatchKey key = service.take();
				for (WatchEvent<?> event : key.pollEvents()) {
					if (event.context() instanceof Path name) {
						final Path path = directory.resolve(name);
						if (accepts(path)) {
							observer.onPathChanged(path);
							// The directory and symlink checks run at reporting time, so a deleted
							// path reports false for both.
							listener.pathChanged(null, path, Files.isDirectory(path), Files.isSymbolicLink(path));
						}
					}
				}
				// Without reset the key would not be queued again and no further events would
				// arrive.
				key.reset();
			}
		}
		catch (InterruptedException | ClosedWatchServiceException ignored) {
		}
	}
}

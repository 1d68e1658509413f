/*
 * Loads a repository snapshot on the scheduler and delivers it on the UI thread to the registered
 * handlers and the optional update handler. A key built from refs, working tree state, stash list
 * and the newest HEAD commit decides whether a reload changed anything. An unchanged reload is
 * delivered only if forced. Only one load runs at a time: requests made during a load set a flag,
 * and one more silent reload follows the delivery. Callbacks queued with runWhenLoaded run after
 * the next delivery, whether or not it changed anything.
 */
package norterex;

import com.syntevo.norterex.AppContext;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class SelectionModel {
	interface UpdateHandler {
		void update(@NotNull RepoSnapshot snapshot, @NotNull UpdateHints hints, boolean viewStateChanged, boolean browsing);
	}

	/**
	 * The most commits read with rev-list from HEAD. It also sizes the line range 0 to 499 passed
	 * to the update handler.
	 */
	static final int LINES = 500;

	private final RepoContext repoContext;
	private final Scheduler scheduler;
	private final UiContext uiContext;
	private final List<Consumer<RepoSnapshot>> handlers = new ArrayList<>();
	/**
	 * Each reveal runs once, after the next completed load, and is then dropped.
	 */
	private final List<Runnable> pendingReveals = new ArrayList<>();
	private @Nullable UpdateHandler updateHandler;
	private @Nullable BiConsumer<RepoSnapshot, UiContext> browseHandler;
	private RepoSnapshot snapshot = RepoSnapshot.EMPTY;
	/**
	 * Key of the last delivered snapshot. It is null until the first delivery, so the first load
	 * always counts as changed.
	 */
	private @Nullable String stateKey;
	private boolean loading;
	private boolean reloadRequested;
	private boolean forceRequested;
	private boolean disposed;

	SelectionModel(@NotNull RepoContext repoContext, @NotNull AppContext appContext, @NotNull RevisionModel revisionModel,
	               @NotNull RevisionContext revisionContext, @NotNull FileContext fileContext, @NotNull Scheduler scheduler, @NotNull RepoSettings settings,
	               @NotNull PollTimer pollTimer, @NotNull HostNotifier notifier, @NotNull UiContext uiContext) {
		this.repoContext = repoContext;
		this.scheduler = scheduler;
		this.uiContext = uiContext;
		// Only the repository context, scheduler and UI context are kept; the poll timer is
		// started here.
		pollTimer.start();
	}

	void setUpdateHandler(@NotNull UpdateHandler updateHandler) {
		this.updateHandler = updateHandler;
	}

	void addHandler(@NotNull Consumer<RepoSnapshot> handler) {
		handlers.add(handler);
	}

	void setBrowseHandler(@NotNull BiConsumer<RepoSnapshot, UiContext> browseHandler) {
		this.browseHandler = browseHandler;
	}

	void browse() {
		if (browseHandler != null) {
			browseHandler.accept(snapshot, uiContext);
		}
	}

	@NotNull
	RepoSnapshot getSnapshot() {
		return snapshot;
	}

	void runWhenLoaded(@NotNull Runnable reveal) {
		pendingReveals.add(reveal);
	}

	void update(boolean force, @NotNull Collection selection, @NotNull ReloadMode mode) {
		// The force flag is ORed in even while a load runs, so a forced request made meanwhile
		// makes the running load deliver even if nothing changed.
		forceRequested |= force;
		if (loading) {
			reloadRequested = true;
			return;
		}
		loading = true;
		// The location is read before the task starts, so the snapshot belongs to the repository
		// that was current when the request was made.
		final RepoLocation location = repoContext.getLocation();
		scheduler.execute(() -> {
			// A one-element array lets load return the key together with the snapshot from the
			// worker.
			final String[] key = new String[1];
			final RepoSnapshot loaded = load(location, key);
			EdtRunner.runOnUi(() -> deliver(loaded, key[0]), uiContext.getShell());
		});
	}

	/**
	 * Builds the key step by step. On IOException or DiffException, the exception message is
	 * appended in place of the remaining parts, the snapshot stays EMPTY, and status may be null.
	 * withRepository then attaches the location, status, project info and commit lines.
	 */
	@NotNull
	static RepoSnapshot load(@NotNull RepoLocation location, @NotNull String @NotNull [] key) {
		WorkingTreeStatus status = null;
		List<String> lines = List.of();
		RepoSnapshot loaded = RepoSnapshot.EMPTY;
		final StringBuilder state = new StringBuilder();
		try {
			status = WorkingTreeStatus.load(location);
			state.append(Git.run(location.root(), "for-each-ref", "--format=%(refname) %(objectname)"));
			state.append(status.getRootState()).append(status.getEntries());
			state.append(Git.run(location.root(), "stash", "list", "--format=%H"));
			try {
				lines = Git.lines(location.root(), "rev-list", "--max-count=" + LINES, "HEAD");
			}
			catch (IOException unborn) {
				lines = List.of();
			}
			// Only the newest commit id enters the key, so a moved HEAD changes the key.
			state.append(lines.isEmpty() ? "" : lines.getFirst());
			loaded = RepoSnapshot.read(new Repository(location.root()), FilterMode.ALL);
		}
		catch (IOException | DiffException ex) {
			state.append(ex.getMessage());
		}
		key[0] = state.toString();
		return loaded.withRepository(location, status, new ProjectInfo(location.toString()), lines);
	}

	private void deliver(@NotNull RepoSnapshot loaded, @NotNull String key) {
		// Cleared first so that the follow-up update below can start a new load.
		loading = false;
		if (disposed) {
			return;
		}
		// Comparing keys avoids notifying the handlers again when polling finds nothing new.
		final boolean changed = !key.equals(stateKey);
		final boolean force = forceRequested;
		forceRequested = false;
		if (changed || force) {
			stateKey = key;
			snapshot = loaded;
			handlers.forEach(handler -> handler.accept(loaded));
			if (updateHandler != null) {
				// changed tells the handler whether the state really differs or only the force
				// flag caused the delivery.
				updateHandler.update(loaded, new UpdateHints(new LineRange(0, LINES - 1)), changed, false);
			}
		}
		// Copied and cleared before running, so a reveal that calls runWhenLoaded is queued for
		// the next load instead of running in this loop.
		final List<Runnable> reveals = List.copyOf(pendingReveals);
		pendingReveals.clear();
		reveals.forEach(Runnable::run);
		if (reloadRequested) {
			reloadRequested = false;
			// One silent, unforced reload covers every request made during the load.
			update(false, List.of(), ReloadMode.SILENT);
		}
	}

	boolean isLoading() {
		return loading;
	}

	void dispose() {
		// Deliveries from loads still running are ignored from now on, and queued reveals never
		// run.
		disposed = true;
		pendingReveals.clear();
	}
}

/*
 * Loads a repository's refs and commit graph in pages on one background thread and publishes each
 * result to listeners as a new RepoStatus. load starts a new query at one page, loadMore grows the
 * page limit, and reload repeats the current query at the current limit. All three go through
 * submit. A result is published only if its query is still the current one, and listeners hear
 * loadingChanged before and after each run.
 */
package norterex;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RepoStore {
	/**
	 * Commits per page; the page limit grows in steps of this size.
	 */
	static final int PAGE_SIZE = 200;

	private static final Logger log = LoggerFactory.getLogger("norterex.repoStore");

	private final @NotNull Repository repository;
	private final List<RepoLoadListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * A single daemon worker runs loads one at a time, in submit order.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> Thread.ofPlatform().daemon().name("repo-store").unstarted(r));
	/**
	 * The field is volatile because the worker replaces it while callers read it without the lock.
	 */
	private volatile @NotNull RepoStatus status;
	private @Nullable LogQuery query;
	private int limit = PAGE_SIZE;

	/**
	 * Reads refs once up front, so getStatus already has refs before the first load. If that read
	 * fails, the status holds null refs and no graph.
	 */
	RepoStore(@NotNull Repository repository) {
		this.repository = repository;
		RefState refs = null;
		try {
			refs = RefState.read(repository);
		}
		catch (DiffException ex) {
			log.warn("Reading refs failed", ex);
		}
		this.status = new RepoStatus(repository, refs, null);
	}

	@NotNull
	RepoStatus getStatus() {
		return status;
	}

	@Nullable
	synchronized LogQuery getQuery() {
		return query;
	}

	void addListener(@NotNull RepoLoadListener listener) {
		listeners.add(listener);
	}

	void removeListener(@NotNull RepoLoadListener listener) {
		listeners.remove(listener);
	}

	synchronized void load(@NotNull LogQuery query, boolean changed) {
		// An equal query without a change is ignored. A new query resets the limit to one page.
		if (!changed && query.equals(this.query)) {
			return;
		}
		this.query = query;
		this.limit = PAGE_SIZE;
		submit(query, limit);
	}

	synchronized void loadMore() {
		final GraphModel model = status.getGraphModel();
		// Does nothing before the first load, once the graph is complete, or while an earlier
		// request for more is still pending. The loading-more flag set here is cleared on failure
		// in submit.
		if (query == null || model == null || model.isFullyLoaded() || model.isLoadingMore()) {
			return;
		}
		model.loadingMore = true;
		limit += PAGE_SIZE;
		submit(query, limit);
	}

	synchronized void reload(boolean refs, @NotNull List<?> changedPaths, @NotNull ReloadMode mode) {
		if (query != null) {
			submit(query, limit);
		}
	}

	void dispose() {
		executor.shutdownNow();
	}

	private void submit(@NotNull LogQuery query, int pageLimit) {
		executor.execute(() -> {
			fireLoading(true);
			try {
				final RefState refs = RefState.read(repository);
				int currentLimit = pageLimit;
				GraphModel model = GraphModel.read(repository, query, refs, currentLimit);
				// While the query asks to reveal a node the loaded pages do not contain, one more
				// page is read until the node appears or the history is complete. For a node 450
				// commits deep, the limits go 200, 400, 600.
				while (query.getReveal() != null && model.findNode(query.getReveal()) == null && !model.isFullyLoaded()) {
					currentLimit += PAGE_SIZE;
					model = GraphModel.read(repository, query, refs, currentLimit);
				}
				synchronized (this) {
					// The identity check drops the results of a query that load has since
					// replaced; loadMore and reload keep the same object. The stored limit grows
					// to cover any pages the reveal loop added.
					if (query != this.query) {
						return;
					}
					limit = Math.max(limit, currentLimit);
				}
				// Listeners are called on the worker thread.
				status = new RepoStatus(repository, refs, model);
				for (RepoLoadListener listener : listeners) {
					listener.statusLoaded(status, query.selection());
				}
			}
			catch (DiffException ex) {
				log.warn("Loading the log failed", ex);
				// On failure the previous status stays, and its loading-more flag is cleared so
				// loadMore can ask again.
				final GraphModel model = status.getGraphModel();
				if (model != null) {
					model.loadingMore = false;
				}
			}
			finally {
				fireLoading(false);
			}
		});
	}

	private void fireLoading(boolean loading) {
		for (RepoLoadListener listener : listeners) {
			listener.loadingChanged(loading);
		}
	}
}

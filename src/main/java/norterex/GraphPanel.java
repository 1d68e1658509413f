/*
 * Hosts the repository graph in its own fill-layout composite and connects it to the surrounding
 * selection model. The controls and repository store are created lazily, on the first
 * applySelection whose snapshot has a location; later changed snapshots reload them.
 * prepareUpdate, revealEntry and setMode track the refs and reflog entry last revealed, so each
 * entry is revealed once per change. Ref, commit, stash and row selections from the controls
 * notify the registered listeners, and a row selection also runs the diff action on the current
 * view input. Several setters accept handlers they do not keep.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.syntevo.norterex.AppContext;
import com.syntevo.norterex.AppServices;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class GraphPanel {
	private final @NotNull SelectionModel selectionModel;
	private final @NotNull Composite area;
	private final @NotNull ModeController modeController;
	private final @NotNull AppContext appContext;
	private final @NotNull AppServices services;
	private final @NotNull UiContext uiContext;
	private final @NotNull ViewStateStore viewStateStore;
	/**
	 * Created here and handed to the controls later; setMode and selectRefs change them in place.
	 */
	private final RepoView repoView = new RepoView();
	private final RefSelector refSelector = new RefSelector();
	private final List<Runnable> selectionListeners = new ArrayList<>();
	private @Nullable RepoStore repoStore;
	private @Nullable StdRepoControls controls;
	private @Nullable DiffActionAdapter diffAction;
	/**
	 * Refs followed by stashes as seen at the last prepareUpdate; null before the first call.
	 */
	private @Nullable List<Ref> revealRefs;
	/**
	 * The reflog entry last revealed, so the same entry is not revealed twice; cleared whenever
	 * the reveal state is reset.
	 */
	private @Nullable ReflogSelection.Entry revealedEntry;

	GraphPanel(@NotNull SelectionModel selectionModel, @NotNull Composite area, @NotNull ModeController modeController, @NotNull RefLabelRenderer refLabels,
	           @NotNull ViewStateStore viewStateStore, @NotNull AppContext appContext, @NotNull FocusRequester focusRequester, @NotNull GraphContext graphContext,
	           @NotNull DiffStyle diffStyle, @NotNull UiContext uiContext) {
		this.selectionModel = selectionModel;
		// The graph gets its own child composite, so dispose removes only that child and not the
		// composite passed in.
		this.area = new Composite(area, SWT.NONE);
		this.area.setLayout(new FillLayout());
		this.modeController = modeController;
		this.appContext = appContext;
		this.services = appContext.getServices();
		this.uiContext = uiContext;
		this.viewStateStore = viewStateStore;
	}

	void setMenuRegistry(@NotNull MenuRegistry menuRegistry) {
	}

	void setDiffAction(@NotNull DiffActionAdapter diffAction) {
		this.diffAction = diffAction;
	}

	void addContribution(@NotNull ViewContribution contribution) {
	}

	void setLinkHandlers(@NotNull Consumer<RefInfo> refHandler, @NotNull Consumer<CommitRef> commitHandler, @NotNull Consumer<GraphLink> linkHandler) {
	}

	void setAnnotationHandler(@NotNull Consumer<AnnotationEntry> handler) {
	}

	boolean isAnnotationVisible(@NotNull AnnotationEntry entry) {
		return false;
	}

	@NotNull
	BlameInfo getBlame(@NotNull AnnotationEntry entry) {
		return new BlameInfo(entry.text());
	}

	void revealCommit(@NotNull CommitRef commit) {
		// Revealing is skipped until the controls exist and have a head.
		if (controls != null && controls.hasHead()) {
			controls.revealCommit(commit.getId());
		}
	}

	@NotNull
	GraphSelection getSelection() {
		if (controls == null || !controls.hasHead()) {
			return GraphSelection.EMPTY;
		}
		final List<GraphNode> nodes = new ArrayList<>();
		// Builds one graph node per commit in the controls' commit state, carrying its full id and
		// subject; the payload is always null.
		for (CommitNode node : controls.getCommitState().commits()) {
			nodes.add(new GraphNode(new RevisionItem(node.getCommitId().asString(), node.subject)));
		}
		return new GraphSelection(nodes, null, selectionModel.getSnapshot());
	}

	void addSelectionListener(@NotNull Runnable listener) {
		selectionListeners.add(listener);
	}

	void revalidate() {
		if (controls != null) {
			controls.refreshGraph();
		}
	}

	/**
	 * Collects refs and then stashes from the current snapshot. When that list differs from the
	 * last one and controls exist, the reveal state is reset so the reflog entry can be revealed
	 * again.
	 */
	void prepareUpdate() {
		final RefState refs = selectionModel.getSnapshot().refs();
		final List<Ref> named = new ArrayList<>(refs.all());
		named.addAll(refs.getStashes());
		if (controls != null && !named.equals(revealRefs)) {
			controls.resetReveal();
			revealedEntry = null;
		}
		revealRefs = named;
	}

	/**
	 * Returns true only when it revealed a new entry for the current view mode. It returns false
	 * when there is no entry, when the entry is the same as last time, or before the graph has
	 * loaded.
	 */
	private boolean revealEntry() {
		final ReflogSelection.Entry entry = viewStateStore.getEntry(repoView.mode);
		if (entry == null || entry.equals(revealedEntry) || !isLoaded()) {
			return false;
		}
		revealedEntry = entry;
		revealCommit(new CommitRef(new CommitId(entry.commitId())));
		return true;
	}

	/**
	 * A successful reveal replaces the reload. Otherwise the commits are reloaded, and the store
	 * is reloaded silently only if reloadCommits left the store's query as the same object (a
	 * reference compare).
	 */
	private void reload() {
		if (!revealEntry()) {
			final RepoStore store = Preconditions.checkNotNull(repoStore);
			final LogQuery query = store.getQuery();
			Preconditions.checkNotNull(controls).reloadCommits();
			if (store.getQuery() == query) {
				store.reload(true, List.of(), ReloadMode.SILENT);
			}
		}
	}

	/**
	 * Ignores snapshots without a location. The first call runs prepareUpdate so revealRefs is set
	 * before controls exist, then builds the store and controls for the location's root and loads
	 * commits. Later calls reload only when changed is true.
	 */
	void applySelection(@NotNull RepoSnapshot snapshot, @NotNull UpdateHints hints, boolean changed) {
		final RepoLocation location = snapshot.getLocation();
		if (location == null) {
			return;
		}
		if (controls == null) {
			prepareUpdate();
			repoStore = new RepoStore(new Repository(location.root()));
			controls = createControls(repoStore);
			controls.reloadCommits();
		}
		else if (changed) {
			prepareUpdate();
			reload();
		}
	}

	@NotNull
	private StdRepoControls createControls(@NotNull RepoStore store) {
		final StdRepoControls created = new StdRepoControls(store, new RepoPaneHost(area), new BlobService(), refSelector, repoView, services, new RepoSettings(),
				new Resources(), null, new Context(uiContext.getShell()));
		// Colors are resolved by key through the app theme.
		created.applyColors(key -> appContext.getTheme().color(key));
		// Ref, commit and stash selections only notify the listeners.
		created.dispatchSelection(ref -> fireSelection(), commit -> fireSelection(), stash -> fireSelection());
		// A row action notifies the listeners first, then runs the diff action only if one is set
		// and the mode controller has a view input.
		created.addRowHandler(node -> {
			fireSelection();
			final VcsInfo input = modeController.getViewInput();
			if (diffAction != null && input != null) {
				diffAction.perform(input);
			}
		});
		// Lays the area out again so the controls just added get sized.
		area.layout(true, true);
		return created;
	}

	private void fireSelection() {
		selectionListeners.forEach(Runnable::run);
	}

	void setMode(@NotNull RepoMode mode) {
		// Maps the mode by constant name, so RepoMode and ViewMode must share names; otherwise
		// valueOf throws IllegalArgumentException.
		repoView.mode = ViewMode.valueOf(mode.name());
		if (controls != null) {
			// Resetting the reveal state first lets reload reveal the new mode's reflog entry.
			controls.resetReveal();
			revealedEntry = null;
			reload();
		}
	}

	void selectRefs(@NotNull List<RefInfo> refs) {
		// Only the ref names are kept, as a set, so duplicate names collapse.
		refSelector.select(refs.stream().map(RefInfo::name).collect(Collectors.toSet()));
	}

	void invalidateFilter() {
		if (controls != null) {
			controls.restoreFilter();
		}
	}

	/**
	 * Applies the filter, then tries to reveal the pending reflog entry; whether that reveal
	 * happened is not used here.
	 */
	void updateFilter() {
		if (controls != null && controls.hasHead()) {
			controls.applySelectionFilter();
			revealEntry();
		}
	}

	void updateActions() {
	}

	void show() {
		area.setFocus();
	}

	boolean isLoaded() {
		return controls != null && controls.hasHead();
	}

	@NotNull
	Control getView() {
		return area;
	}

	/**
	 * The controls go first, then the store they were built on, then the area that holds them.
	 */
	void dispose() {
		if (controls != null) {
			controls.dispose();
		}
		if (repoStore != null) {
			repoStore.dispose();
		}
		area.dispose();
	}
}

/*
 * Shows branches in a lazily built `HistoryPanel` inside its own container and keeps a `RefList`
 * of the selected refs. `update` stores each snapshot that has a location, creates the repository
 * and history panel on the first one, and re-reads the snapshot when a filter mode other than ALL
 * is set. Every refresh and every table selection change rebuilds the selected refs, then calls
 * the change listeners. Opened rows go to the branch listener, and revealed commits go to the
 * consumer given to `init`. Drag state is tracked from the table's drag events.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class BranchPanel {
	private final @NotNull Composite container;
	private final FilterSettings filterSettings = new FilterSettings();
	private final PreferenceStore preferences = new PreferenceStore();
	private final RefList refList = new RefList();
	private final List<Runnable> changeListeners = new ArrayList<>();
	private @Nullable HistoryPanel history;
	private @Nullable Repository repository;
	private @Nullable RepoSnapshot snapshot;
	private @Nullable Consumer<CommitRef> reveal;
	private @Nullable BranchPanelListener listener;
	private @NotNull DragState dragState = DragState.IDLE;
	private final List<Action> popupItems = new ArrayList<>();

	BranchPanel(@NotNull ViewStateStore viewStateStore, @NotNull RefsContext refsContext, @NotNull GraphContext graphContext, @NotNull TimeDispatcher timeDispatcher,
	            @NotNull BranchPreferences branchPreferences, @NotNull RepoRegistry repoRegistry, @NotNull RepoSettings settings, @NotNull Composite area) {
		this.container = new Composite(area, SWT.NONE);
		this.container.setLayout(new FillLayout());
		// A preference change re-runs `update` with the last stored snapshot as changed. It does
		// nothing before the first snapshot.
		preferences.addListener("settings.preferences", key -> {
			if (snapshot != null) {
				update(snapshot, true);
			}
		});
	}

	/**
	 * Of its arguments, only the reveal consumer is kept.
	 */
	void init(@NotNull BranchFilter filter, @NotNull Consumer<CommitRef> reveal, @NotNull ModeController modeController, @NotNull FocusRequester focusRequester) {
		this.reveal = reveal;
	}

	void addChangeListener(@NotNull Runnable listener) {
		changeListeners.add(listener);
	}

	void setListener(@NotNull BranchPanelListener listener) {
		this.listener = listener;
	}

	void setDiffAction(@NotNull DiffAction diffAction, @NotNull Popup popup) {
		// Each call adds another popup item. When run, the item reveals the commit of the ref
		// list's current revision, and does nothing without one or without a reveal consumer.
		popupItems.add(new Action(popup.getLabel()) {
			@Override
			protected void run() {
				final RevisionRef revision = refList.getRevision();
				if (revision != null && reveal != null) {
					reveal.accept(new CommitRef(new CommitId(revision.getItem().commitId())));
				}
			}
		});
	}

	void update(@NotNull RepoSnapshot snapshot, boolean changed) {
		final RepoLocation location = snapshot.getLocation();
		// A snapshot without a location is ignored and not stored.
		if (location == null) {
			return;
		}
		this.snapshot = snapshot;
		// The repository and history panel are made once, from the first snapshot's root; later
		// snapshots reuse them.
		if (history == null) {
			repository = new Repository(location.root());
			history = createHistory(repository);
		}
		RepoSnapshot shown = snapshot;
		if (filterSettings.mode() != FilterMode.ALL) {
			try {
				// A non-ALL filter re-reads the snapshot from the repository. If that read fails,
				// the unfiltered snapshot is shown instead.
				shown = RepoSnapshot.read(Preconditions.checkNotNull(repository), filterSettings.mode());
			}
			catch (DiffException ex) {
				shown = snapshot;
			}
		}
		// After the refresh, the popup is rebuilt with the collected items, and the selection is
		// recomputed so listeners see the new rows.
		history.refreshIfRequested(shown, changed);
		history.setItemsAndPopup(history.createPopupProvider().createPopup(), popupItems);
		selectionChanged();
	}

	@NotNull
	private HistoryPanel createHistory(@NotNull Repository repository) {
		final HistoryPanel panel = new HistoryPanel(repository, new Images(), new Theme("branches"), new Fonts(), filterSettings, preferences, new RepositoryContext(), container);
		panel.installInteractions(new RowResolver() {
			@Override
			public void open(@NotNull List rows) {
				// Each opened row that has a ref goes to the listener; other rows are skipped.
				for (Object row : rows) {
					final RefInfo ref = refInfo((HistoryRow) row);
					if (ref != null && listener != null) {
						listener.branchOpened(ref);
					}
				}
			}

			@NotNull
			@Override
			public List collect(@NotNull List rows, @NotNull DragInfo info, int sourceIndex, int targetDepth) {
				return rows;
			}

			@Override
			public boolean canSelect(@NotNull RefName option) {
				return true;
			}
		}, id -> {
			if (reveal != null) {
				reveal.accept(new CommitRef((CommitId) id));
			}
		}, () -> dragState, () -> false);
		final Table table = (Table) panel.getControl();
		panel.graphTable.getTable().setOnSelectionChanged(this::selectionChanged);
		// A drag records the selected index as source and 0 as target, and the panel reads it
		// through the supplier. The table must already carry a `DragSource` under
		// `DND.DRAG_SOURCE_KEY`; its finish resets the state to IDLE.
		table.addListener(SWT.DragDetect, e -> dragState = new DragState(new DragState.Source(table.getSelectionIndex()), new DragState.Target(0)));
		((DragSource) table.getData(DND.DRAG_SOURCE_KEY)).addDragListener(new DragSourceAdapter() {
			@Override
			public void dragFinished(DragSourceEvent event) {
				dragState = DragState.IDLE;
			}
		});
		// The new panel is laid out at once so it fills the container.
		container.layout(true, true);
		return panel;
	}

	private void selectionChanged() {
		// With no history panel yet, the list stays empty and the listeners are still called.
		final List<RefInfo> refs = new ArrayList<>();
		if (history != null) {
			for (HistoryRow row : history.graphTable.selectedRows()) {
				final RefInfo ref = refInfo(row);
				if (ref != null) {
					refs.add(ref);
				}
			}
		}
		refList.setSelected(refs);
		// Listeners run after the ref list is updated, in the order they were added.
		changeListeners.forEach(Runnable::run);
	}

	@Nullable
	private static RefInfo refInfo(@NotNull HistoryRow row) {
		// Uses the row's own ref, or the tracking ref of its ref pair as chosen by `Coalesce.of`.
		// A ref without a target id yields null.
		final Ref ref = Coalesce.of(row.ref, row.refPair != null ? row.refPair.trackingRef : null);
		return ref != null && ref.target().id() != null ? new RefInfo(ref.getName(), ref.target().id().asString()) : null;
	}

	@NotNull
	Control getControl() {
		return container;
	}

	@NotNull
	PanelState getPanelState() {
		return new PanelState("My History");
	}

	@NotNull
	RefList getRefList() {
		return refList;
	}

	@NotNull
	RefDetails getDetails() {
		final List<RefInfo> selected = refList.getSelected();
		// Details carry a ref only when exactly one is selected; none or several give null.
		return new RefDetails(selected.size() == 1 ? selected.getFirst() : null);
	}

	boolean reveal(@NotNull RefInfo ref, @NotNull Runnable beforeSelect) {
		// False until the first located snapshot has created the history panel.
		return history != null && history.selectBranchIfPresent(RefName.parse(ref.name()), beforeSelect);
	}

	void show() {
		container.setFocus();
	}

	void dispose() {
		container.dispose();
	}
}

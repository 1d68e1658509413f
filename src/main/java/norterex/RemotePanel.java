/*
 * Shows the repository's remote-tracking refs as a two-level SWT tree, with one top item per
 * remote and that remote's refs below it, and keeps the tree selection and the RefList selection
 * in step in both directions. update reloads the refs through git only when the snapshot reports a
 * change, rebuilds all items, then reapplies the RefList selection. A selection made by the user
 * in the tree is written into the RefList and then announced to the change listeners. reveal
 * selects a ref by name from the last loaded map, and both the context menu and a double-click run
 * the diff action against the current RefList.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RemotePanel {
	private final Tree tree;
	private final RefLabelRenderer labels;
	private final RefList refList = new RefList();
	private final List<Runnable> changeListeners = new ArrayList<>();
	private final Menu menu;
	private @Nullable RepoLocation location;
	private @Nullable ViewContribution toolbar;
	private @Nullable Runnable showGraphAction;
	private Map<String, List<RefInfo>> remotes = Map.of();

	RemotePanel(@NotNull ViewStateStore viewStateStore, @NotNull RefsContext refsContext, @NotNull RefLabelRenderer labels, @NotNull RepoSettings settings,
	            @NotNull GraphContext graphContext, @NotNull Theme theme, @NotNull Composite area) {
		this.labels = labels;
		tree = new Tree(area, SWT.MULTI | SWT.V_SCROLL);
		menu = new Menu(tree);
		tree.setMenu(menu);
		// When the RefList selection changes, for example through reveal, it is mirrored into the
		// tree; a selection set by code does not raise SWT.Selection, so this does not loop back
		// into the listener below.
		refList.addListener(this::showSelection);
		tree.addListener(SWT.Selection, e -> {
			// Only child items carry a RefInfo as data and remote header items carry none, so the
			// filter drops headers; selecting only remote headers yields an empty list.
			refList.setSelected(Arrays.stream(tree.getSelection()).map(item -> item.getData()).filter(RefInfo.class::isInstance).map(RefInfo.class::cast).toList());
			changeListeners.forEach(Runnable::run);
		});
	}

	void update(@NotNull RepoSnapshot snapshot, boolean changed) {
		location = snapshot.getLocation();
		// The location is stored even when nothing changed, so the diff action always sees the
		// newest one; with no location the old items stay in the tree.
		if (!changed || location == null) {
			return;
		}
		remotes = readRemotes(location);
		// Repainting is suppressed while all items are removed and rebuilt and is switched back on
		// below, so the tree does not flicker through the intermediate states.
		tree.setRedraw(false);
		tree.removeAll();
		for (Map.Entry<String, List<RefInfo>> remote : remotes.entrySet()) {
			final TreeItem remoteItem = new TreeItem(tree, SWT.NONE);
			remoteItem.setText(remote.getKey());
			for (RefInfo ref : remote.getValue()) {
				final TreeItem item = new TreeItem(remoteItem, SWT.NONE);
				// The label is shown without its remote prefix and separator: label "origin/main"
				// under remote "origin" gives substring(7), which is "main"; this relies on every
				// label starting with the remote name plus one character.
				item.setText(labels.getText(ref).substring(remote.getKey().length() + 1));
				item.setData(ref);
			}
			remoteItem.setExpanded(true);
		}
		tree.setRedraw(true);
		// The rebuilt items are new objects, so the selection is restored from the RefList by
		// matching each item's RefInfo data.
		showSelection();
	}

	@NotNull
	static Map<String, List<RefInfo>> readRemotes(@NotNull RepoLocation location) {
		final Map<String, List<RefInfo>> result = new LinkedHashMap<>();
		try {
			Git.lines(location.root(), "remote").forEach(remote -> result.put(remote, new ArrayList<>()));
			for (String line : Git.lines(location.root(), "for-each-ref", "--format=%(refname) %(objectname)", "refs/remotes")) {
				final String[] fields = line.split(" ");
				final RefInfo ref = new RefInfo(fields[0], fields[1]);
				// The remote is the short name up to the first slash: "origin/feature/x" gives
				// "origin"; a short name without a slash gives indexOf -1, clamped by Math.max to
				// 0, so the key is "".
				final String remote = ref.getShortName().substring(0, Math.max(0, ref.getShortName().indexOf('/')));
				// Symbolic HEAD refs such as "origin/HEAD" are left out, so they never appear in
				// the tree or in the count.
				if (!ref.getShortName().endsWith("/HEAD")) {
					result.computeIfAbsent(remote, r -> new ArrayList<>()).add(ref);
				}
			}
		}
		catch (IOException ignored) {
		}
		return result;
	}

	/**
	 * Walks both tree levels and collects each child whose data is in the RefList selection;
	 * setSelection replaces the whole tree selection, so every other item ends up deselected.
	 */
	private void showSelection() {
		final List<TreeItem> selected = new ArrayList<>();
		for (TreeItem remoteItem : tree.getItems()) {
			for (TreeItem item : remoteItem.getItems()) {
				if (refList.getSelected().contains(item.getData())) {
					selected.add(item);
				}
			}
		}
		tree.setSelection(selected.toArray(TreeItem[]::new));
	}

	boolean reveal(@NotNull RefInfo ref, @NotNull Runnable beforeReveal) {
		// Matches by name only, and only against the map from the last update; a ref that has not
		// been loaded yet returns false, and beforeReveal is then not run.
		if (remotes.values().stream().noneMatch(refs -> refs.stream().anyMatch(r -> r.name().equals(ref.name())))) {
			return false;
		}
		beforeReveal.run();
		// The instance stored in the map is selected rather than the argument, so the selected
		// object is the same one held as tree item data.
		refList.setSelected(List.of(remotes.values().stream().flatMap(List::stream).filter(r -> r.name().equals(ref.name())).findFirst().orElseThrow()));
		changeListeners.forEach(Runnable::run);
		return true;
	}

	void setDiffAction(@NotNull DiffAction action, @NotNull Popup popup) {
		// Does nothing when there is no location yet or when the RefList has no revision.
		final Runnable perform = () -> {
			if (location != null && refList.getRevision() != null) {
				action.perform(new VcsInfo(location, GraphSelection.EMPTY, GraphFilesSelection.EMPTY, refList));
			}
		};
		popup.attach(menu, perform);
		// The popup entry and SWT.DefaultSelection (a double-click or Enter on an item) share the
		// same guarded action.
		tree.addListener(SWT.DefaultSelection, e -> perform.run());
	}

	void setShowGraphAction(@NotNull Runnable showGraphAction) {
		this.showGraphAction = showGraphAction;
		// Each call adds another "Show in Graph" entry to the context menu.
		new Popup("Show in Graph").attach(menu, showGraphAction);
	}

	void setToolbar(@NotNull ViewContribution toolbar) {
		this.toolbar = toolbar;
	}

	void addChangeListener(@NotNull Runnable listener) {
		changeListeners.add(listener);
	}

	@NotNull
	RefList getRefList() {
		return refList;
	}

	@NotNull
	RefDetails getDetails() {
		final List<RefInfo> selected = refList.getSelected();
		// Details describe a ref only when exactly one ref is selected; none or several give
		// details for null.
		return new RefDetails(selected.size() == 1 ? selected.getFirst() : null);
	}

	@NotNull
	PanelState getPanelState() {
		// The title counts refs across all remotes: 3 under origin plus 2 under upstream gives
		// "Remotes (5)"; remote HEAD refs are not counted because readRemotes drops them.
		return new PanelState("Remotes (" + remotes.values().stream().mapToInt(List::size).sum() + ")");
	}

	void show() {
		tree.setFocus();
	}

	@NotNull
	Control getControl() {
		return tree;
	}

	void dispose() {
		tree.dispose();
	}
}

/*
 * Shows a repository's branches and commits as a table of HistoryRow objects and reads the user's
 * selection back from it. rebuildRows, reached through refreshIfRequested, turns a RepoSnapshot
 * into an ordered list. Each ref row is followed by its ahead/behind pair row, if any, and then by
 * its commits. Commits without a ref come last. The panel keeps the latest RefSnapshot and the
 * empty-table message, read by the filter menu and the table. collectSelection, getSelectedRefSet
 * and selectBranchIfPresent all work from the rows currently held by the same GraphTable.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HistoryPanel {

  private final Repository repository;
  /**
   * Package-visible so FilterMenuItem can change the mode and announce it through the preferences.
   */
  final @NotNull FilterSettings filterSettings;
  final @NotNull PreferenceStore preferences;
  private final @NotNull RepositoryContext repositoryContext;

  final GraphTable graphTable;
  /**
   * Also read by HistoryLabelProvider for cell text; rebuildRows switches its filter mode.
   */
  final LabelFormatter labelFormatter;
  /**
   * Null until the first rebuild whose snapshot has a branch index; a later snapshot without an
   * index leaves the previous value in place.
   */
  RefSnapshot refSnapshot;
  /**
   * Text shown for an empty table. It is blank until a snapshot with a branch index is shown and
   * reset to blank when the index is missing; rebuildRows also treats the blank value as the cue
   * to clear the selection.
   */
  private String emptyMessage = "";

  public HistoryPanel(
      final @NotNull Repository repository,
      final @NotNull Images images,
      final @NotNull Theme theme,
      final @NotNull Fonts fonts,
      final @NotNull FilterSettings filterSettings,
      final @NotNull PreferenceStore preferences,
      final @NotNull RepositoryContext repositoryContext,
      final @NotNull Composite parent) {

    this.repository = repository;
    this.filterSettings = filterSettings;
    this.preferences = preferences;
    this.repositoryContext = repositoryContext;

    // The normal and dimmed colors for ahead/behind counts are handed to the formatter.
    Color aheadBehindForeground = theme.color("graph.aheadBehindForeground");
    Color aheadBehindDimmedForeground = theme.color("graph.aheadBehindDimmedForeground");
    this.labelFormatter = new LabelFormatter(images, aheadBehindForeground, aheadBehindDimmedForeground, parent, fonts);

    // two rows count as the same when they are equal or show the same ref name
    this.graphTable = new GraphTable(labelFormatter, parent, (left, right) -> {
      // The casts assume the table holds only HistoryRow objects. Rows without a ref, meaning
      // commit and pair rows, match only when equal. A ref row also matches another ref row whose
      // ref object differs but has the same refName.
      HistoryRow a = (HistoryRow) left;
      HistoryRow b = (HistoryRow) right;
      if (Objects.equals(a, b)) {
        return true;
      }
      if (a == null || b == null) {
        return false;
      }
      if (a.ref != null && a.ref.equals(b.ref)) {
        return true;
      }
      if (a.ref == null || b.ref == null) {
        return false;
      }
      return a.ref.refName().equals(b.ref.refName());
    });
    this.graphTable.init();

    // The supplier reads the field on every call, so messages later set by rebuildRows appear
    // without reinstalling it.
    this.graphTable.setEmptyMessageSupplier(() -> emptyMessage);

    new HistoryLabelProvider(this, "My History", graphTable.getTable()).attach();
  }

  public Control getControl() {
    return graphTable.getControl();
  }

  public void reloadGraph() {
    graphTable.reload();
  }

  public void addAction(final @NotNull Action action) {
    graphTable.addAction(action);
  }

  public void setItemsAndPopup(final @NotNull Header header, final @NotNull Collection items) {
    this.graphTable.setHeader(header);
    this.graphTable.setItems(items);
  }

  public void installInteractions(
    final @NotNull RowResolver rowResolver,
    final @NotNull Consumer hoverSelectionConsumer,
    final @NotNull ViewState viewState,
    final @NotNull CommandRunner commandRunner) {

    // One handler serves as both the drag-move handler and the drop handler, and it reads rows
    // back from this panel's table.
    RowHoverHandler rowHoverHandler = new RowHoverHandler(this, rowResolver, hoverSelectionConsumer, viewState, commandRunner);
    TableUtils.setDragOperations(graphTable.getTable(), DND.DROP_MOVE, rowHoverHandler);
    DragDropSupport.register(graphTable.getTable(), rowHoverHandler, false);
  }

  public void setRefreshCallback(final Runnable refreshCallback) {
    graphTable.setRefreshCallback(refreshCallback);
  }

  /**
   * Puts each selected row into one bucket by kind, checked in this order: a pair row adds its
   * tracking ref to the remote list and sets the remote-tracking flag; otherwise ref rows go by
   * Ref type, then commit rows. Only the last uncommitted-changes row seen is kept. The two other
   * lists are always empty and the destination-branch flag is always false.
   */
  public @NotNull SelectionSummary collectSelection() {
    List selectedLocalBranches = new ArrayList<>();
    List selectedRemoteBranches = new ArrayList<>();
    List selectedCommits = new ArrayList<>();
    UncommittedRef selectedUncommittedChanges = null;
    boolean hasSelectedRemoteTracking = false;

    for (HistoryRow row : graphTable.selectedRows()) {
      if (row.refPair != null) {
        selectedRemoteBranches.add(row.refPair.trackingRef);
        hasSelectedRemoteTracking = true;
      } else if (row.ref instanceof LocalBranchRef branch) {
        selectedLocalBranches.add(branch);
      } else if (row.ref instanceof RemoteBranchRef remote) {
        selectedRemoteBranches.add(remote);
      } else if (row.ref instanceof UncommittedRef uncommitted) {
        selectedUncommittedChanges = uncommitted;
      } else if (row.commit != null) {
        selectedCommits.add(row.commit);
      } else {
        // A row matching none of the cases, such as a ref row holding another Ref subtype, fails
        // here instead of being dropped.
        throw new UncheckedException();
      }
    }

    boolean isFiltered = graphTable.isFiltered();
    boolean hasSelectedDestinationBranch = false;
    return new SelectionSummary(
        selectedUncommittedChanges,
        selectedLocalBranches,
        selectedRemoteBranches,
        Collections.emptyList(),
        selectedCommits,
        Collections.emptyList(),
        hasSelectedRemoteTracking,
        isFiltered,
        hasSelectedDestinationBranch);
  }

  public RefSelection getSelectedRefSet() {
    // Takes each row's ref, or the tracking ref for a pair row; commit rows have neither and give
    // null before reaching CollectionUtil.map.
    return RefSelection.of(CollectionUtil.map(this.graphTable.rows(), true, (HistoryRow row) -> {
      return Coalesce.of(row.ref, NullSafe.map(row.refPair, pair -> pair.trackingRef));
    }));
  }

  void refreshIfRequested(final @NotNull RepoSnapshot snapshot, final boolean changed) {
    // Rows are rebuilt only when the caller reports a change; otherwise the current rows and
    // selection stay.
    if (changed) {
      rebuildRows(snapshot);
    }
  }

  /**
   * Looks for any row whose ref, or tracking ref for a pair row, has the given name. On a match,
   * beforeSelect runs first, then the row is selected and the table refreshed. With no match it
   * returns false and beforeSelect never runs.
   */
  public boolean selectBranchIfPresent(final @NotNull RefName branch, final @NotNull Runnable beforeSelect) {

    var match = graphTable.rows().stream().filter(row -> {
      var ref = Coalesce.of(row.ref, NullSafe.map(row.refPair, pair -> pair.trackingRef));
      return ref != null && ref.refName().equals(branch);
    }).findAny();

    if (match.isEmpty()) {
      return false;
    } else {
      beforeSelect.run();
      graphTable.select(match.get());
      graphTable.refresh();
      return true;
    }
  }

  public void refreshTable() {
    graphTable.refresh();
  }

  public MenuProvider createPopupProvider() {
    return new FilterMenuProvider(this);
  }

  /**
   * Rebuilds the whole row list from a snapshot and decides which rows end up selected.
   */
  private void rebuildRows(final @NotNull RepoSnapshot snapshot) {
    var index = snapshot.branchIndex();
    // Without a branch index the table is emptied and the message blanked; refSnapshot is left
    // unchanged.
    if (index == null) {
      this.graphTable.clearItems();
      emptyMessage = "";
      return;
    }

    // A blank message means no indexed snapshot has been shown since the last clear, so any old
    // selection is dropped before new rows arrive.
    if (this.emptyMessage.isEmpty()) {
      this.graphTable.clearSelection();
    }
    emptyMessage = "This repository has\nno local branches yet.";

    var existing = this.graphTable.rows();
    var prevSelected = this.graphTable.selectedRows();

    // Copied into a mutable set because refs reached only through commits are added to it below.
    Set<Ref> refs = new HashSet<>(snapshot.refs().all());
    Map<Ref, BranchRefPair> localToRemote = new HashMap<>();
    for (var ref : refs) {
      if (ref instanceof LocalBranchRef local) {
        RefName upstreamName = local.trackedBranch();
        if (upstreamName == null) {
          continue;
        }
        int ahead = local.aheadCount();
        int behind = local.behindCount();
        // Only a local branch with an upstream that is ahead or behind gets a pair row. A branch
        // at 0 ahead and 0 behind gets none, and so does one whose upstream is not a
        // RemoteBranchRef in the index.
        if (ahead > 0 || behind > 0) {
          var upstream = snapshot.branchIndex().remoteFor(upstreamName);
          if (upstream instanceof RemoteBranchRef remote) {
            localToRemote.put(local, new BranchRefPair(remote, local));
          }
        }
      }
    }

    // Stored before the commit pass so that the filter term below and FilterMenuProvider use this
    // snapshot.
    this.refSnapshot = snapshot.refSnapshot();
    StatusLookup statusLookup = snapshot.statusLookup();

    List<Commit> commits = this.refSnapshot.commits();
    CommitsByRef commitsByRef = CommitsByRef.create();
    Set<Commit> commitsWithoutRef = new HashSet<>();
    // Distinct branch ids across all commits, counted at the end to set the formatter's filter
    // mode.
    Set branchIds = new HashSet<>();

    for (Commit commit : commits) {
      branchIds.add(commit.info().branch().id());

      // The branch id was recorded above, so a commit skipped here still counts. Commits without a
      // summary are skipped only when FeatureFlags.skipOrphans is set.
      if (commit.summary() != null || !FeatureFlags.skipOrphans) {

        Ref ref = commit.ref();
        if (ref == null) {
          commitsWithoutRef.add(commit);
        } else {
          // A commit's ref may be missing from snapshot.refs(). It must still appear in the
          // index's full ref list, and it is added so that it gets its own row.
          if (!refs.contains(ref)) {
            Preconditions.check(index.allRefs().contains(ref));
            refs.add(ref);
          }
          commitsByRef.add(ref, commit);
        }
      }
    }

    RefOrder order = snapshot.order();
    // Refs are ordered by name through the snapshot's RefOrder; the final argument is passed as
    // true.
    List<Ref> allRefs = CollectionUtil.sorted(refs, (a, b) -> order.compare(a.refName(), b.refName(), true));

    List rows = new ArrayList<>();
    Map<Ref, HistoryRow> refToRow = new HashMap<>();

    FilterTerm filterTerm = this.refSnapshot.filterTerm();

    // Per ref, the rows are the ref row, then its pair row if any, then its commits in timestamp
    // order. For example, a local branch that is 2 ahead and owns 3 commits contributes 1 + 1 + 3
    // = 5 rows.
    for (var ref : allRefs) {
      var row = HistoryRow.ofRef(ref, order.badgeOf(ref.refName()), statusLookup.statusOf(ref), LocalBranchRef.markerFor(ref, this.repositoryContext), filterTerm);
      rows.add(row);
      refToRow.put(ref, row);

      rows.addAll(singleRowFor(localToRemote.get(ref), statusLookup));
      rows.addAll(rowsForCommits(commitsByRef.commitsFor(ref), statusLookup, filterTerm));
    }

    // Commits with no ref follow all ref groups, in the same timestamp order.
    rows.addAll(rowsForCommits(commitsWithoutRef, statusLookup, filterTerm));

    // The selection has three possible sources, tried in order. A branch chosen on the repository
    // selects every ref row with that name. Otherwise, if nothing is selected in the table, the
    // index's selected ref is used. Otherwise SelectionResolver carries the previous selection
    // over, matching old and new rows by sortKey.
    RefName selected = this.repository.selectedBranch();
    Set rowsForNewSelection;
    if (selected != null) {
      // refToRow has a row for every ref in refs, so each match maps to a row; if no ref has the
      // name, the set is empty.
      rowsForNewSelection = refs.stream()
          .filter(ref -> ref.refName().equals(selected))
          .map(refToRow::get)
          .collect(Collectors.toSet());
    } else {

      var selectedRef = index.selectedRef();
      if (this.graphTable.selectedCount() == 0 && selectedRef != null) {
        // Fails if the index's selected ref is not among the refs that got rows.
        rowsForNewSelection = Collections.singleton(Preconditions.checkNotNull(refToRow.get(selectedRef)));
      } else {
        rowsForNewSelection = SelectionResolver.resolve(existing, new HashSet<>(prevSelected), rows, false, row -> row.sortKey);
      }
    }

    // Filter mode is on when commits span at least two distinct branch ids: 1 id gives false, 2
    // give true.
    this.labelFormatter.setFilterMode(branchIds.size() >= 2);
    this.graphTable.setRows(rows, rowsForNewSelection);
  }

  /**
   * Returns zero or one row, so the caller can use addAll whether or not the ref has a pair.
   */
  private static List singleRowFor(final @Nullable BranchRefPair pair, final StatusLookup state) {
    if (pair == null) {
      return List.of();
    } else {
      return List.of(HistoryRow.ofPair(pair, state.statusOf(pair.trackingRef)));
    }
  }

  /**
   * Sorts by VersionUtils.compare on timestamps, then makes a commit row for each commit carrying
   * its status and the filter term.
   */
  private static List rowsForCommits(final Set<Commit> commits, final StatusLookup state, final FilterTerm filterTerm) {
    return CollectionUtil.sorted(commits, (c1, c2) -> VersionUtils.compare(c1.timestamp(), c2.timestamp())).stream()
        .map(c -> HistoryRow.ofCommit(c, state.statusOf(c), filterTerm))
        .collect(Collectors.toList());
  }

}

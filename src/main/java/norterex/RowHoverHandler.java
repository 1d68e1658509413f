/*
 * Drag and hover handler for the history table. onMouseMove and openRowsAt both resolve the row
 * under the pointer through findRowsAt. It yields nothing while a command runs, when the view's
 * drag state lacks a source or target, when the index is out of range, or for commit rows.
 * Otherwise RowResolver.collect picks the rows. Holding the pointer at one point for over 300 ms
 * passes that row's id to the hover consumer once. buildTransferData converts dragged rows into
 * transfer items.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Table;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RowHoverHandler implements DragHandler, HoverHandler {
  private final @NotNull RowResolver rowSelectionHandler;
  private final @NotNull Consumer hoverConsumer;
  private final @NotNull ViewState dragState;
  private final @NotNull CommandRunner commandRunner;

  /**
   * Last pointer position over a resolvable row, timed by lastPointTime; cleared when a hover
   * fires, when the pointer is over no resolvable row, or on resetHover.
   */
  private @Nullable Point lastPoint;
  private long lastPointTime;

  final HistoryPanel owner;

  RowHoverHandler(
      HistoryPanel owner,
      final @NotNull RowResolver rowSelectionHandler,
      final @NotNull Consumer hoverConsumer,
      final @NotNull ViewState dragState,
      final @NotNull CommandRunner commandRunner) {

    this.owner = owner;
    this.rowSelectionHandler = rowSelectionHandler;
    this.hoverConsumer = hoverConsumer;
    this.dragState = dragState;
    this.commandRunner = commandRunner;
  }

  @Override
  public boolean canDrop(Table table, int operation) {
    return true;
  }

  @Override
  public @NotNull TransferData buildTransferData(List rows, int operation) {
    List items = new ArrayList<>();
    for (Object row : rows) {
      if (row instanceof HistoryRow historyRow) {
        TransferItem item = toTransferItem(historyRow);
        // One row that can't be converted, such as a commit row, empties the whole transfer
        // instead of sending a partial list.
        if (item == null) {
          return TransferData.EMPTY;
        }
        items.add(item);
      } else {
        return TransferData.EMPTY;
      }
    }
    // An empty row list also gives EMPTY.
    return items.isEmpty() ? TransferData.EMPTY : TransferData.of(items);
  }

  @Override
  public @Nullable DragSource getDragSource() {
    return null;
  }

  @Override
  public int onMouseMove(final @NotNull List selectedRows, final int hoverRow, final int x, final int y) {
    RowLookup lookup = findRowsAt(selectedRows, hoverRow);
    DragInfo info = lookup.info;
    if (info != null) {
      // At the same point, a hover fires once more than 300 ms have passed, and clearing lastPoint
      // stops it from firing again until the pointer moves. For example, a first move to (10,5) at
      // t=0 and an event at (10,5) at t=350 fires; at t=200 it does not, and the timer keeps
      // counting from t=0.
      if (lastPoint != null && lastPoint.x == x && lastPoint.y == y) {
        long delta = System.currentTimeMillis() - lastPointTime;
        if (delta > 300) { // hover
          lastPoint = null;
          hoverConsumer.accept(info.id());
        }
      } else {
        // A new point restarts the 300 ms wait.
        lastPoint = new Point(x, y);
        lastPointTime = System.currentTimeMillis();
      }
    } else {
      lastPoint = null;
    }

    // Returns -1 when no rows resolve and 0 otherwise.
    if (lookup.rows.isEmpty()) {
      return -1;
    }
    return 0;
  }

  @Override
  public void resetHover() {
    lastPoint = null;
  }

  @Override
  public void openRowsAt(final @NotNull List selectedRows, final int activeIndex, final int focusIndex) {
    // focusIndex is not used. Rows come from the same lookup as hovering, and nothing opens when
    // it is empty.
    List rows = findRowsAt(selectedRows, activeIndex).rows;
    if (rows.isEmpty()) {
      return;
    }
    rowSelectionHandler.open(rows);
  }

  private @NotNull RowLookup findRowsAt(final @NotNull List selectedRows, final int activeIndex) {
    // No lookup while a command is processing, so hovering and opening do nothing meanwhile.
    if (this.commandRunner.isProcessingCommand()) {
      return new RowLookup(List.of(), null);
    }

    DragState state = this.dragState.state();
    if (state.source == null || state.target == null) {
      return new RowLookup(List.of(), null);
    }

    // activeIndex indexes the panel's current row list; the cast assumes it holds only HistoryRow
    // items.
    List rows = this.owner.graphTable.rows();
    if (activeIndex < 0 || activeIndex >= rows.size()) {
      return new RowLookup(List.of(), null);
    }

    HistoryRow graphRow = (HistoryRow) rows.get(activeIndex);

    // Commit rows have no ref or pair, so they give no DragInfo and never resolve.
    DragInfo dragInfo = toDragInfo(graphRow);
    if (dragInfo == null) {
      return new RowLookup(List.of(), null);
    }

    return new RowLookup(
        rowSelectionHandler.collect(
            selectedRows,
            dragInfo,
            state.source.index(),
            state.target.depth()
        ),
        dragInfo);
  }

  /**
   * Ref and pair rows become items only if the resolver accepts their name. A ref row carries its
   * target id and name, and a pair row uses its tracking ref. Commit rows return null.
   */
  private @Nullable TransferItem toTransferItem(final @NotNull HistoryRow row) {
    Ref ref = row.ref;
    if (ref != null) {
      RefName gitBranch = ref.refName();
      if (!rowSelectionHandler.canSelect(gitBranch)) {
        return null;
      }
      // Checked after canSelect, so an uncommitted-changes row still needs its name accepted, yet
      // its item carries no id or name.
      if (ref instanceof UncommittedRef) {
        return TransferItems.of(TransferKinds.DEFAULT);
      }
      return TransferItems.of(
          Preconditions.checkNotNull(ref.target().id()),
          gitBranch,
          TransferKinds.DEFAULT
      );
    }

    BranchRefPair refPair = row.refPair;
    if (refPair == null || !rowSelectionHandler.canSelect(refPair.trackingRef.refName())) {
      return null;
    }
    return TransferItems.of(
        Preconditions.checkNotNull(refPair.trackingRef.target().id()),
        refPair.trackingRef.refName(),
        TransferKinds.DEFAULT
    );
  }

  /**
   * Ref rows are mergeable when they are uncommitted changes or a local branch with an upstream;
   * pair rows never are. Both kinds require a non-null target id.
   */
  private @Nullable DragInfo toDragInfo(final @NotNull HistoryRow row) {
    Ref ref = row.ref;
    if (ref != null) {
      boolean mergeable =
          ref instanceof UncommittedRef ||
              (ref instanceof LocalBranchRef local && local.hasUpstream());
      return new DragInfo(
          Preconditions.checkNotNull(ref.target().id()),
          ref.refName(),
          TransferKinds.DEFAULT,
          mergeable);
    }

    BranchRefPair refPair = row.refPair;
    if (refPair == null) {
      return null;
    }
    return new DragInfo(
        Preconditions.checkNotNull(refPair.trackingRef.target().id()),
        refPair.trackingRef.refName(),
        TransferKinds.DEFAULT,
        false
    );
  }
}

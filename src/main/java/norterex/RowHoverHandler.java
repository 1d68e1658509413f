package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Table;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RowHoverHandler implements DragHandler, HoverHandler {
  private final @NotNull RowResolver rowSelectionHandler;
  private final @NotNull Consumer hoverConsumer;
  private final @NotNull ViewState repoState;
  private final @NotNull CommandRunner commandRunner;

  private @Nullable Point lastPoint;
  private long lastPointTime;

  final HistoryPanel owner;

  RowHoverHandler(
      HistoryPanel owner,
      final @NotNull RowResolver rowSelectionHandler,
      final @NotNull Consumer hoverConsumer,
      final @NotNull ViewState repoState,
      final @NotNull CommandRunner commandRunner) {

    this.owner = owner;
    this.rowSelectionHandler = rowSelectionHandler;
    this.hoverConsumer = hoverConsumer;
    this.repoState = repoState;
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
      if (row instanceof HistoryRow graph) {
        TransferItem item = toTransferItem(graph);
        if (item == null) {
          return TransferData.EMPTY;
        }
        items.add(item);
      } else {
        return TransferData.EMPTY;
      }
    }
    return items.isEmpty() ? TransferData.EMPTY : TransferData.of(items);
  }

  @Override
  public @Nullable DragSource getDragSource() {
    return null;
  }

  @Override
  public int onMouseMove(final @NotNull List rows_, final int hoverRow, final int x, final int y) {
    RowLookup lookup = findRowsAt(rows_, hoverRow);
    DragInfo info1 = (DragInfo) lookup.info;
    if (info1 != null) {
      if (lastPoint != null && lastPoint.x == x && lastPoint.y == y) {
        long delta = System.currentTimeMillis() - lastPointTime;
        if (delta > 300) { // hover
          lastPoint = null;
          hoverConsumer.accept(info1.id());
        }
      } else {
        lastPoint = new Point(x, y);
        lastPointTime = System.currentTimeMillis();
      }
    } else {
      lastPoint = null;
    }

    if (((List) lookup.rows).isEmpty()) {
      return -1;
    }
    return 0;
  }

  @Override
  public void resetHover() {
    lastPoint = null;
  }

  @Override
  public void openRowsAt(final @NotNull List rows_, final int activeIndex, final int focusIndex) {
    List rows = (List) findRowsAt(rows_, activeIndex).rows;
    if (rows.isEmpty()) {
      return;
    }
    rowSelectionHandler.open(rows);
  }

  private @NotNull RowLookup findRowsAt(final @NotNull List rows_, final int activeIndex) {
    if (this.commandRunner.isProcessingCommand()) {
      return new RowLookup(List.of(), null);
    }

    RepoState localRep = this.repoState.state();
    if (localRep.source == null || localRep.target == null) {
      return new RowLookup(List.of(), null);
    }

    List rows = this.owner.graphTable.rows();
    if (activeIndex < 0 || activeIndex >= rows.size()) {
      return new RowLookup(List.of(), null);
    }

    HistoryRow graphRow = (HistoryRow) rows.get(activeIndex);

    DragInfo dragInfo = toDragInfo(graphRow);
    if (dragInfo == null) {
      return new RowLookup(List.of(), null);
    }

    return new RowLookup(
        rowSelectionHandler.collect(
            rows_,
            dragInfo,
            localRep.source.index(),
            localRep.target.depth()
        ),
        dragInfo);
  }

  private @Nullable TransferItem toTransferItem(final @NotNull HistoryRow gt) {
    Ref ref = gt.ref;
    if (ref != null) {
      RefName gitBranch = ref.runOption();
      if (!rowSelectionHandler.canSelect(gitBranch)) {
        return null;
      }
      if (ref instanceof UncommittedRef) {
        return TransferItems.of(TransferKinds.DEFAULT);
      }
      return TransferItems.of(
          Preconditions.checkNotNull(ref.target().id()),
          gitBranch,
          TransferKinds.DEFAULT
      );
    }

    BranchRefPair refPair = gt.refPair;
    if (refPair == null || !rowSelectionHandler.canSelect(refPair.trackingRef.runOption())) {
      return null;
    }
    return TransferItems.of(
        Preconditions.checkNotNull(refPair.trackingRef.target().id()),
        refPair.trackingRef.runOption(),
        TransferKinds.DEFAULT
    );
  }

  private @Nullable DragInfo toDragInfo(final @NotNull HistoryRow gt) {
    Ref ref = gt.ref;
    if (ref != null) {
      boolean mergeable =
          ref instanceof UncommittedRef ||
              (ref instanceof LocalBranchRef local && local.hasUpstream());
      return new DragInfo(
          Preconditions.checkNotNull(ref.target().id()),
          ref.runOption(),
          TransferKinds.DEFAULT,
          mergeable);
    }

    BranchRefPair refPair = gt.refPair;
    if (refPair == null) {
      return null;
    }
    return new DragInfo(
        Preconditions.checkNotNull(refPair.trackingRef.target().id()),
        refPair.trackingRef.runOption(),
        TransferKinds.DEFAULT,
        false
    );
  }
}

/*
 * Connects a table view to a hover handler for text drags and for default selection. A drop target
 * that accepts text asks the handler about each drag-over position. It refuses the drop when the
 * handler answers negatively, and it resets the hover when the drag leaves. A default-selection
 * event hands the selected items and the selection index to openRowsAt.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;

final class DragDropSupport {
	private DragDropSupport() {
	}

	static void register(@NotNull TableView<?> view, @NotNull HoverHandler handler, boolean acceptCopy) {
		final Table table = view.getTable();
		// Copy drops are accepted only when acceptCopy is set; otherwise only a move drop is
		// allowed.
		final DropTarget target = new DropTarget(table, acceptCopy ? DND.DROP_MOVE | DND.DROP_COPY : DND.DROP_MOVE);
		target.setTransfer(new Transfer[]{TextTransfer.getInstance()});
		target.addDropListener(new DropTargetAdapter() {
			@Override
			public void dragOver(DropTargetEvent event) {
				final Point point = table.toControl(event.x, event.y);
				final TableItem item = table.getItem(point);
				// A pointer over no row passes index -1. Any negative answer sets DROP_NONE, so
				// the drop is refused at that spot.
				if (handler.onMouseMove(view.getSelectedItems(), item != null ? table.indexOf(item) : -1, point.x, point.y) < 0) {
					event.detail = DND.DROP_NONE;
				}
			}

			@Override
			public void dragLeave(DropTargetEvent event) {
				handler.resetHover();
			}
		});
		table.addListener(SWT.DefaultSelection, e -> handler.openRowsAt(view.getSelectedItems(), table.getSelectionIndex(), table.getSelectionIndex()));
	}
}

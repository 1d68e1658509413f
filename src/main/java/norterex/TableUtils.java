/*
 * Makes a table view a drag source of text: at drag start the handler builds transfer data from
 * the selected rows, and the drag goes ahead only if the handler allows it and the data is not
 * TransferData.EMPTY.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.jetbrains.annotations.NotNull;

final class TableUtils {
	private TableUtils() {
	}

	static void setDragOperations(@NotNull TableView<?> view, int operations, @NotNull DragHandler handler) {
		final DragSource source = new DragSource(view.getTable(), operations);
		source.setTransfer(new Transfer[]{TextTransfer.getInstance()});
		source.addDragListener(new DragSourceListener() {
			private TransferData data = TransferData.EMPTY;

			@Override
			public void dragStart(DragSourceEvent event) {
				final List<?> rows = view.getSelectedItems();
				data = handler.buildTransferData(rows, operations);
				// An identity comparison: only the EMPTY instance itself cancels the drag.
				event.doit = handler.canDrop(view.getTable(), operations) && data != TransferData.EMPTY;
			}

			@Override
			public void dragSetData(DragSourceEvent event) {
				// Sends the data's toString form, as the text transfer expects a string.
				event.data = data.toString();
			}

			@Override
			public void dragFinished(DragSourceEvent event) {
				// Reset so data from a finished drag is not reused by the next one.
				data = TransferData.EMPTY;
			}
		});
	}
}

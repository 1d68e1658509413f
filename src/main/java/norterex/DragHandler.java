/*
 * Contract for dragging from a table: whether a drop with an operation is allowed, the transfer
 * data built from dragged rows, and an optional drag source.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.widgets.Table;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

interface DragHandler {
	boolean canDrop(Table table, int operation);

	@NotNull
	TransferData buildTransferData(List rows, int operation);

	@Nullable
	DragSource getDragSource();
}

/*
 * Opens a row list, collects the rows for a drag from a source index at a target depth, and tells
 * whether a ref name can be selected.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

interface RowResolver {
	void open(@NotNull List rows);

	@NotNull
	List collect(@NotNull List rows, @NotNull DragInfo info, int sourceIndex, int targetDepth);

	boolean canSelect(@NotNull RefName option);
}

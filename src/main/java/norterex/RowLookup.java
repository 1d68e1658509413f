/*
 * Holds a raw list of rows and an optional drag info in two final fields that are read directly.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RowLookup {
	final @NotNull List rows;
	final @Nullable DragInfo info;

	RowLookup(@NotNull List rows, @Nullable DragInfo info) {
		this.rows = rows;
		this.info = info;
	}
}

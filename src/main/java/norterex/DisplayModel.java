/*
 * Immutable pair of display rows and an int limit, with an accessor for the rows.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

record DisplayModel(@NotNull List<DisplayRow> rows, int limit) {
	@NotNull
	List<DisplayRow> getRows() {
		return rows;
	}
}

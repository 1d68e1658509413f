/*
 * Looks up the item at a row index, or null when there is none.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

interface RowSource {
	@Nullable
	Object getItem(int row);
}

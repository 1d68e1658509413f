/*
 * Told when overlaps were computed, or when their computation failed with a DiffException.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

interface OverlapListener {
	void overlapsChanged();

	void overlapsFailed(@NotNull DiffException error);
}

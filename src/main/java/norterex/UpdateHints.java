/*
 * Holds an optional line range named focus.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

record UpdateHints(@Nullable LineRange focus) {
	@Nullable
	LineRange getFocus() {
		return focus;
	}
}

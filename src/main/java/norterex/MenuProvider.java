/*
 * Builds a popup header on request, or answers null.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

interface MenuProvider {
	@Nullable
	Header createPopup();
}

/*
 * Sealed type limited to SessionRecord and PlaceholderItem, each reporting a kind string.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

sealed interface SessionItem permits SessionRecord, PlaceholderItem {
	@NotNull String getKind();
}

/*
 * Gives an optional notice text for a BuildInfo, or null when there is none.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

interface NoticeProvider {
	@Nullable String getNotice(@NotNull BuildInfo info);
}

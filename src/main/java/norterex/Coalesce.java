/*
 * Returns the first argument unless it is null, and otherwise the second, which may also be null.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

final class Coalesce {
	private Coalesce() {
	}

	@Nullable
	static <T> T of(@Nullable T first, @Nullable T second) {
		return first != null ? first : second;
	}
}

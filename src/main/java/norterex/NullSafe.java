/*
 * Applies a function only to a non-null value; a null input gives null without calling the
 * function.
 */
package norterex;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class NullSafe {
	private NullSafe() {
	}

	@Nullable
	static <T, R> R map(@Nullable T value, @NotNull Function<T, R> function) {
		return value != null ? function.apply(value) : null;
	}
}

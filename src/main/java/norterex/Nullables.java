/*
 * A small holder for an optional value: ofType keeps a value only if it is an instance of the
 * given class, map transforms it when present, and orNull reads it out. The static map does the
 * same for a bare value without a holder.
 */
package norterex;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class Nullables<T> {
	private final @Nullable T value;

	private Nullables(@Nullable T value) {
		this.value = value;
	}

	@Nullable
	static <T, R> R map(@Nullable T value, @NotNull Function<T, R> function) {
		return value != null ? function.apply(value) : null;
	}

	@NotNull
	static <T> Nullables<T> ofType(@Nullable Object value, @NotNull Class<T> type) {
		// isInstance is false for null, so a null and a wrong-typed value both give an empty
		// holder; e.g. ofType("x", Integer.class) holds null.
		return new Nullables<>(type.isInstance(value) ? type.cast(value) : null);
	}

	@NotNull
	<R> Nullables<R> map(@NotNull Function<T, R> function) {
		// A function that returns null also empties the chain, and later maps then skip their
		// functions.
		return new Nullables<>(value != null ? function.apply(value) : null);
	}

	@Nullable
	T orNull() {
		return value;
	}
}

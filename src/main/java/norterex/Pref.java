/*
 * Immutable wrapper around a single non-null value of type T.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class Pref<T> {
	private final T value;

	Pref(@NotNull T value) {
		this.value = value;
	}

	@NotNull
	T getValue() {
		return value;
	}
}

/*
 * Wraps a non-null selection value of any type.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record SelectionPayload(@NotNull Object value) {
	@NotNull
	Object getValue() {
		return value;
	}
}

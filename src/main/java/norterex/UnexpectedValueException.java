/*
 * A runtime exception that carries only a message about a value that was not expected.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class UnexpectedValueException extends RuntimeException {
	UnexpectedValueException(@NotNull String message) {
		super(message);
	}
}

/*
 * A runtime exception that wraps a cause, or carries none.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

final class UncheckedException extends RuntimeException {
	UncheckedException() {
	}

	UncheckedException(@Nullable Throwable cause) {
		super(cause);
	}
}

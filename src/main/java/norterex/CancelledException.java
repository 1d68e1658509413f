/*
 * A checked exception that can optionally wrap a cause.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

class CancelledException extends Exception {
	CancelledException() {
	}

	CancelledException(@Nullable Throwable cause) {
		super(cause);
	}
}

/*
 * Static checks that throw when a condition is false. The check, checkState, assertTrue and verify
 * methods raise IllegalStateException, checkArg and checkArgument raise IllegalArgumentException,
 * and checkNotNull raises NullPointerException or returns its argument.
 */
package norterex;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class Preconditions {
	private Preconditions() {
	}

	static void check(boolean condition) {
		if (!condition) {
			throw new IllegalStateException();
		}
	}

	static void check(boolean condition, @NotNull String id) {
		if (!condition) {
			throw new IllegalStateException(id);
		}
	}

	static void checkArg(boolean condition, @NotNull String message) {
		if (!condition) {
			throw new IllegalArgumentException(message);
		}
	}

	static void checkArgument(boolean condition) {
		if (!condition) {
			throw new IllegalArgumentException();
		}
	}

	static void checkState(boolean condition) {
		// Same as check without a message; assertTrue below is an identical alias.
		check(condition);
	}

	static void assertTrue(boolean condition) {
		check(condition);
	}

	static void verify(boolean condition, @NotNull Supplier<String> message) {
		if (!condition) {
			// The supplier is called only on failure, so building the message costs nothing while
			// the condition holds.
			throw new IllegalStateException(message.get());
		}
	}

	static <T> @NotNull T checkNotNull(@Nullable T value) {
		if (value == null) {
			throw new NullPointerException();
		}
		return value;
	}
}

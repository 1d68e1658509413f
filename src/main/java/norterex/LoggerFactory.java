/*
 * Creates a new Logger wrapper on each call; wrappers for the same name share one underlying
 * java.util.logging logger.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class LoggerFactory {
	private LoggerFactory() {
	}

	static @NotNull Logger getLogger(@NotNull String name) {
		return new Logger(name);
	}
}

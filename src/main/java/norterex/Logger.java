/*
 * Wraps java.util.logging under the given name, mapping debug to FINE, info to INFO, warn to
 * WARNING and error to SEVERE.
 */
package norterex;

import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class Logger {
	private final java.util.logging.Logger logger;

	Logger(@NotNull String name) {
		logger = java.util.logging.Logger.getLogger(name);
	}

	/**
	 * Lets callers skip building costly debug messages when FINE is not loggable for this logger.
	 */
	boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	void debug(@NotNull String message) {
		logger.log(Level.FINE, message);
	}

	/**
	 * The throwable, if given, is attached to the record so its stack trace is logged with the
	 * message.
	 */
	void debug(@NotNull String message, @Nullable Throwable t) {
		logger.log(Level.FINE, message, t);
	}

	void info(@NotNull String message) {
		logger.log(Level.INFO, message);
	}

	void warn(@NotNull String message) {
		logger.log(Level.WARNING, message);
	}

	void warn(@NotNull String message, @Nullable Throwable t) {
		logger.log(Level.WARNING, message, t);
	}

	void error(@Nullable String message) {
		logger.log(Level.SEVERE, message);
	}

	/**
	 * Both message and throwable may be null here, unlike the debug, info and warn variants.
	 */
	void error(@Nullable String message, @Nullable Throwable t) {
		logger.log(Level.SEVERE, message, t);
	}
}

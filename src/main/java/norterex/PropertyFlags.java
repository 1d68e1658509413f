/*
 * Reads JVM system properties, optionally as booleans with a default.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PropertyFlags {
	private PropertyFlags() {
	}

	static boolean getBoolean(@NotNull String key, boolean defaultValue) {
		final String value = System.getProperty(key);
		// The trimmed value parses case-insensitively, so " TRUE " gives true while any other
		// text, such as "yes", gives false; an unset key gives the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	static @Nullable String getProperty(@NotNull String key) {
		return System.getProperty(key);
	}
}

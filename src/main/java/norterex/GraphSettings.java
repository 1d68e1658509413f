/*
 * Keeps boolean settings in memory, keyed by string, and returns the caller's default for keys
 * never set; a ConcurrentHashMap backs it.
 */
package norterex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public final class GraphSettings {
	private final Map<String, Boolean> values = new ConcurrentHashMap<>();

	boolean getBoolean(@NotNull String key, boolean defaultValue) {
		return values.getOrDefault(key, defaultValue);
	}

	void putBoolean(@NotNull String key, boolean value) {
		values.put(key, value);
	}
}

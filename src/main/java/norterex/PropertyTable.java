/*
 * Ordered key-value rows built by chaining add. LinkedHashMap keeps insertion order, and adding an
 * existing key replaces its value in its original position.
 */
package norterex;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

final class PropertyTable {
	final Map<String, String> rows = new LinkedHashMap<>();

	private PropertyTable() {
	}

	static @NotNull PropertyTable create() {
		return new PropertyTable();
	}

	@NotNull PropertyTable add(@NotNull String key, @NotNull String value) {
		rows.put(key, value);
		return this;
	}
}

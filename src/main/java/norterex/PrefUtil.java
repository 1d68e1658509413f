/*
 * Reads and writes typed preferences kept as strings in a SettingsNode: dates as epoch
 * milliseconds, enums by constant name, and lists joined with newlines. A missing or unparsable
 * value yields the default or null instead of an exception.
 */
package norterex;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PrefUtil {
	private PrefUtil() {
	}

	static <E extends Enum<E>> @NotNull E getEnum(@NotNull String key, @NotNull E defaultValue, @NotNull Class<E> type, @NotNull SettingsNode prefs) {
		final String value = prefs.get(key);
		try {
			// A stored name that matches no constant yields the default.
			return value == null ? defaultValue : Enum.valueOf(type, value);
		}
		catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}

	static @Nullable Date getDate(@NotNull String key, @NotNull SettingsNode prefs) {
		final Long value = getLong(key, prefs);
		return value == null ? null : new Date(value);
	}

	static @Nullable Integer getInteger(@NotNull String key, @NotNull SettingsNode prefs) {
		final Long value = getLong(key, prefs);
		// intValue keeps the low 32 bits, so 4294967297 becomes 1.
		return value == null ? null : value.intValue();
	}

	static void set(@NotNull String key, @Nullable Object value, @NotNull SettingsNode prefs) {
		// A null value is passed on to put unchanged. Dates and enums are written in the forms
		// that getDate and getEnum read back.
		prefs.put(key, value == null ? null
				: value instanceof Date date ? String.valueOf(date.getTime())
				: value instanceof Enum<?> e ? e.name() : value.toString());
	}

	static @NotNull Collection<String> readList(@NotNull StringListStore store) {
		final String value = store.node.get(store.key);
		// An empty stored string gives an empty list rather than a list holding one empty string.
		return value == null || value.isEmpty() ? List.of() : StringUtil.split(value, "\n", false);
	}

	static void writeList(@NotNull List<String> values, @NotNull StringListStore store) {
		store.node.put(store.key, String.join("\n", values));
	}

	private static @Nullable Long getLong(@NotNull String key, @NotNull SettingsNode prefs) {
		final String value = prefs.get(key);
		try {
			return value == null ? null : Long.parseLong(value);
		}
		catch (NumberFormatException e) {
			return null;
		}
	}
}

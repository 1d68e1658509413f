package norterex;

import org.jetbrains.annotations.NotNull;

final class StringListStore {
	final SettingsNode location;
	final String key;

	StringListStore(@NotNull SettingsNode location, @NotNull String key) {
		this.location = location;
		this.key = key;
	}
}

package norterex;

import org.jetbrains.annotations.NotNull;

final class StringListStore {
	final FileLocation location;
	final String key;

	StringListStore(@NotNull FileLocation location, @NotNull String key) {
		this.location = location;
		this.key = key;
	}
}

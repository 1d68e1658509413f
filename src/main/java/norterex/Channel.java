/*
 * Holds a channel's string id, which is set once at construction.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class Channel {
	private final String id;

	Channel(@NotNull String id) {
		this.id = id;
	}

	@NotNull String getId() {
		return id;
	}
}

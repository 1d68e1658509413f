/*
 * Immutable name and email pair, both passed in as non-null and returned as given.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class Licensee {
	private final String name;
	private final String email;

	Licensee(@NotNull String name, @NotNull String email) {
		this.name = name;
		this.email = email;
	}

	@NotNull String getName() {
		return name;
	}

	@NotNull String getEmail() {
		return email;
	}
}

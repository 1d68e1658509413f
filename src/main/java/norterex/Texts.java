/*
 * Returns the given text unchanged as its translation.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class Texts {
	private Texts() {
	}

	@NotNull
	static String translate(@NotNull String text) {
		return text;
	}
}

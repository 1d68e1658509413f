/*
 * Case-insensitive substring test of a ref name against a trimmed filter, using the root locale so
 * results do not vary by platform language.
 */
package norterex;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

final class RefMatcher {
	private RefMatcher() {
	}

	static boolean matches(@NotNull String filter, @NotNull String refName) {
		return refName.toLowerCase(Locale.ROOT).contains(filter.trim().toLowerCase(Locale.ROOT));
	}
}

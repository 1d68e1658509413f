/*
 * Picks a compare option for two texts; the detect shown here returns DEFAULT for any input.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class CompareOptionDetector {
	private CompareOptionDetector() {
	}

	static @NotNull CompareOption detect(@NotNull TextLines left, @NotNull TextLines right) {
		return CompareOption.DEFAULT;
	}
}

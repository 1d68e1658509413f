/*
 * Compares version strings by their numeric parts in order, and falls back to plain string order
 * when all the numbers match.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class VersionUtils {
	private VersionUtils() {
	}

	static int compare(@NotNull String a, @NotNull String b) {
		final String[] left = a.split("[^0-9]+");
		final String[] right = b.split("[^0-9]+");
		for (int i = 0; i < Math.max(left.length, right.length); i++) {
			// Missing or empty parts count as 0, so "1.2" and "1.2.0" tie numerically, and "1.10"
			// beats "1.9" because 10 > 9.
			final long l = i < left.length && !left[i].isEmpty() ? Long.parseLong(left[i]) : 0;
			final long r = i < right.length && !right[i].isEmpty() ? Long.parseLong(right[i]) : 0;
			if (l != r) {
				return Long.compare(l, r);
			}
		}
		return a.compareTo(b);
	}

	static int compare(long a, long b) {
		return Long.compare(a, b);
	}
}

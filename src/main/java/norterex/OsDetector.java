/*
 * Reads os.name once at class load, lower-cased with the root locale, and tests its prefix; an
 * unknown or missing name makes all three checks false.
 */
package norterex;

import java.util.Locale;

final class OsDetector {
	private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	private OsDetector() {
	}

	static boolean isWindows() {
		return OS.startsWith("windows");
	}

	static boolean isMac() {
		return OS.startsWith("mac");
	}

	static boolean isLinux() {
		return OS.startsWith("linux");
	}
}

/*
 * Reads debug switches through PropertyFlags: selfCheck once, when the class loads, and isDebug on
 * every call.
 */
package norterex;

final class BuildFlags {
	static boolean selfCheck = PropertyFlags.getBoolean("debug.updateCheck.selfCheck", false);

	private BuildFlags() {
	}

	static boolean isDebug() {
		return PropertyFlags.getBoolean("debug", false);
	}
}

/*
 * Holds a mutable global switch, skipOrphans, which starts enabled.
 */
package norterex;

final class FeatureFlags {
	static boolean skipOrphans = true;

	private FeatureFlags() {
	}
}

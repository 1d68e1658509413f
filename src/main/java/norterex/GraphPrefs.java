/*
 * Holds one enabled flag; its only instance, refColors, is enabled.
 */
package norterex;

final class GraphPrefs {
	static final GraphPrefs refColors = new GraphPrefs(true);

	private final boolean enabled;

	private GraphPrefs(boolean enabled) {
		this.enabled = enabled;
	}

	boolean isEnabled() {
		return enabled;
	}
}

/*
 * Static helper whose clear empties the search panel's cache.
 */
package norterex;

final class SharedCaches {
	private SharedCaches() {
	}

	static void clear() {
		SearchPanel.clearCache();
	}
}

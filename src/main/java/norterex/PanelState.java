/*
 * Immutable record of a panel's title, with EMPTY as a shared default instance.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

record PanelState(@NotNull String title) {
	static final PanelState EMPTY = new PanelState("");
}

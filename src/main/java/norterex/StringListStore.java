/*
 * Pairs a settings node with a key, both fixed at construction.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class StringListStore {
	final SettingsNode node;
	final String key;

	StringListStore(@NotNull SettingsNode node, @NotNull String key) {
		this.node = node;
		this.key = key;
	}
}

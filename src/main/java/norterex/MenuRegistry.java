/*
 * Keeps view contributions keyed by view id; registering another with the same id replaces the
 * earlier one. createMenu returns a new Popup titled "Copy Path" for any id.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MenuRegistry {
	private final Map<String, ViewContribution> contributions = new HashMap<>();

	void register(@NotNull ViewContribution contribution) {
		contributions.put(contribution.viewId(), contribution);
	}

	@NotNull
	Popup createMenu(@NotNull String viewId) {
		return new Popup("Copy Path");
	}

	@Nullable
	ViewContribution findContribution(@NotNull String viewId) {
		// Null when no contribution was registered for this id.
		return contributions.get(viewId);
	}
}

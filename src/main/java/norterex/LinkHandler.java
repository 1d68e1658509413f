/*
 * Callbacks for a link by URL: act on it, give an optional description, and add entries to a menu
 * built for an owning control.
 */
package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

interface LinkHandler {
	void handleLink(@NotNull String url, @Nullable Object data);

	@Nullable
	String describeLink(@NotNull String url);

	void populateMenu(@NotNull String url, @Nullable Object data, @NotNull MenuBuilder menu, @NotNull Control owner);
}

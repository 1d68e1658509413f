/*
 * Wraps a color key string; resolveColor looks it up in the color registry for the display of the
 * given composite.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

record ThemeKey(@NotNull String key) {
	@NotNull
	static Color resolveColor(@NotNull ThemeKey key, @NotNull Composite composite) {
		return ColorRegistry.getColor(key.key(), composite.getDisplay());
	}
}

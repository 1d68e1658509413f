/*
 * A single-method lookup from a string key to a non-null colour.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

@FunctionalInterface
interface ColorTheme {
	@NotNull
	Color getColor(@NotNull String key);
}

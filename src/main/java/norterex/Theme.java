/*
 * Tags controls with this theme's scope under the data key "theme", and looks up colors by key in
 * the shared registry for the default display.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

public final class Theme {
	private final @NotNull String scope;

	Theme(@NotNull String scope) {
		this.scope = scope;
	}

	void attach(@NotNull Control control) {
		control.setData("theme", scope);
	}

	@NotNull
	Color color(@NotNull String key) {
		return ColorRegistry.getColor(key, Display.getDefault());
	}
}

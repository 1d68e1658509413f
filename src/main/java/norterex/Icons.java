/*
 * Hands out 16x16 icons by name. Each icon is created on its first request and cached in a static
 * map, so later calls return the same Image. Every icon is a 1-bit image whose pixels all start at
 * palette index 0, which is marked transparent, so each one draws as a blank square.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

final class Icons {
	private static final Map<String, Image> IMAGES = new HashMap<>();

	private Icons() {
	}

	@NotNull
	static Image getMicIcon(boolean enabled) {
		return blank(enabled ? "mic" : "mic.disabled");
	}

	@NotNull
	static Image getAboutIcon() {
		return blank("about");
	}

	@NotNull
	static Image options() {
		return blank("options");
	}

	@NotNull
	static Image progress() {
		return blank("progress");
	}

	@NotNull
	private static Image blank(@NotNull String name) {
		return IMAGES.computeIfAbsent(name, key -> {
			// Depth 1 with a two-entry palette: index 0 is white and index 1 is black. The pixel
			// data starts all zero.
			final ImageData data = new ImageData(16, 16, 1, new PaletteData(new RGB(255, 255, 255), new RGB(0, 0, 0)));
			data.transparentPixel = 0;
			return new Image(Display.getDefault(), data);
		});
	}
}

/*
 * Mixes two colors channel by channel, moving from the base color toward the overlay by a ratio.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

final class ThemeColors {
	static final String MUTED_FOREGROUND = "mutedForeground";

	private ThemeColors() {
	}

	@NotNull
	static Color blend(@NotNull Color base, @NotNull Color overlay, double ratio) {
		return new Color(mix(base.getRed(), overlay.getRed(), ratio), mix(base.getGreen(), overlay.getGreen(), ratio),
				mix(base.getBlue(), overlay.getBlue(), ratio));
	}

	private static int mix(int base, int overlay, double ratio) {
		// Example: base 100, overlay 200 and ratio 0.25 give 100 + 100 * 0.25 = 125, while ratio 0
		// keeps the base and ratio 1 gives the overlay.
		return (int) Math.round(base + (overlay - base) * ratio);
	}
}

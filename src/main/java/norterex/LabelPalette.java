/*
 * Supplies the standard label style and a light grey default, background 0xdddddd with black text.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class LabelPalette {
	LabelPalette(@NotNull Resources resources) {
	}

	@NotNull
	LabelStyle getStyle() {
		return LabelStyle.standard;
	}

	@NotNull
	LabelColors getDefaultColors() {
		return LabelColors.of(0xdddddd);
	}
}

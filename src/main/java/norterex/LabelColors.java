package norterex;

import org.eclipse.swt.graphics.RGB;
import org.jetbrains.annotations.NotNull;

/**
 * Splits a packed 0xRRGGBB int into a background RGB and always pairs it with black text. For
 * example, 0xdddddd gives 221, 221, 221.
 */
record LabelColors(@NotNull RGB background, @NotNull RGB foreground) {
	@NotNull
	static LabelColors of(int background) {
		return new LabelColors(new RGB(background >> 16 & 0xff, background >> 8 & 0xff, background & 0xff), new RGB(0, 0, 0));
	}
}

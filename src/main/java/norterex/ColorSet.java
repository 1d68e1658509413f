/*
 * Holds one base colour for each match and change kind and derives lighter shades from it on
 * request. The default, neutral and alternate colours are returned unchanged.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

// Border colours of diff and match rows; "weak" ones for rows with segments, "strong" ones for selected rows.
final class ColorSet {
	private final Color similar = new Color(150, 110, 210);
	/**
	 * inPlace and modified share one base colour, as do creation and added, so both names in each
	 * pair produce identical shades.
	 */
	private final Color inPlace = new Color(80, 120, 200);
	private final Color creation = new Color(60, 160, 60);
	private final Color modified = new Color(80, 120, 200);
	private final Color added = new Color(60, 160, 60);
	private final Color removed = new Color(200, 70, 70);
	private final Color defaultColor = new Color(255, 255, 255);
	private final Color neutral = new Color(160, 160, 160);
	private final Color alternate = new Color(245, 245, 245);

	/**
	 * When strong is set, the base colour is returned and weak is ignored. Otherwise each channel
	 * is blended toward white: a weak shade keeps a third of the base and the plain shade keeps
	 * half. Example: red 200 becomes (200+510)/3 = 236 when weak and (200+255)/2 = 227 otherwise.
	 */
	private static Color pick(Color color, boolean weak, boolean strong) {
		if (strong) {
			return color;
		}
		// Every shade that is not strong is a new Color instance.
		return weak ? new Color((color.getRed() + 510) / 3, (color.getGreen() + 510) / 3, (color.getBlue() + 510) / 3)
		            : new Color((color.getRed() + 255) / 2, (color.getGreen() + 255) / 2, (color.getBlue() + 255) / 2);
	}

	@NotNull Color similar(boolean weak, boolean strong) {
		return pick(similar, weak, strong);
	}

	@NotNull Color inPlace(boolean weak, boolean strong) {
		return pick(inPlace, weak, strong);
	}

	@NotNull Color creation(boolean weak, boolean strong) {
		return pick(creation, weak, strong);
	}

	@NotNull Color modified(boolean weak, boolean strong) {
		return pick(modified, weak, strong);
	}

	@NotNull Color added(boolean weak, boolean strong) {
		return pick(added, weak, strong);
	}

	@NotNull Color removed(boolean weak, boolean strong) {
		return pick(removed, weak, strong);
	}

	@NotNull Color getDefault() {
		return defaultColor;
	}

	@NotNull Color getNeutral() {
		return neutral;
	}

	@NotNull Color getAlternate() {
		return alternate;
	}
}

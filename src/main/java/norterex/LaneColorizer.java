/*
 * Reads six lane colours from the theme, under keys graph.lane0 to graph.lane5, into colors
 * indexed by lane. It also holds the latest repository status, which is null until set.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class LaneColorizer {
	private static final int LANES = 6;
	final Color[] colors = new Color[LANES];
	@Nullable RepoStatus status;

	void applyColors(@NotNull ColorTheme theme) {
		for (int i = 0; i < LANES; i++) {
			colors[i] = theme.getColor("graph.lane" + i);
		}
	}

	void setStatus(@Nullable RepoStatus status) {
		this.status = status;
	}
}

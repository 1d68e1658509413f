/*
 * Holds the colour that a theme gives for the key graph.head, plus the current repository. Both
 * stay null until applyColors and setRepository have run.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class HeadColorizer {
	@Nullable Color headColor;
	@Nullable Repository repository;

	void applyColors(@NotNull ColorTheme theme) {
		headColor = theme.getColor("graph.head");
	}

	void setRepository(@Nullable Repository repository) {
		this.repository = repository;
	}
}

/*
 * Gives a ref's short name and a theme colour: tags use graph.tag, local branches use
 * graph.branch, and every other ref uses graph.remote.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

final class RefLabelRenderer {
	private final Theme theme;

	RefLabelRenderer(@NotNull Theme theme) {
		this.theme = theme;
	}

	@NotNull
	String getText(@NotNull RefInfo ref) {
		return ref.getShortName();
	}

	@NotNull
	Color getColor(@NotNull RefInfo ref) {
		return theme.color(ref.isTag() ? "graph.tag" : ref.isBranch() ? "graph.branch" : "graph.remote");
	}
}

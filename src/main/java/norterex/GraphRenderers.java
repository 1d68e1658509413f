/*
 * Static factory that builds a PreparedRenderer from the ref label provider and the show-stashes
 * flag.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class GraphRenderers {
	private GraphRenderers() {
	}

	@NotNull
	static PreparedRenderer create(@NotNull RefLabelProvider labels, @Nullable GraphModel model, boolean showStashes, @NotNull Resources resources) {
		return new PreparedRenderer(labels, showStashes);
	}
}

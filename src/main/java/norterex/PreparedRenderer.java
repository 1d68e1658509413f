/*
 * Filters a node's refs, keeping their order, before handing them to the label provider to build
 * label text and colours.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PreparedRenderer {
	private final @NotNull RefLabelProvider labels;
	private final boolean showStashes;

	PreparedRenderer(@NotNull RefLabelProvider labels, boolean showStashes) {
		this.labels = labels;
		this.showStashes = showStashes;
	}

	@NotNull
	List<Map.Entry<String, LabelColors>> labelsOf(@NotNull CommitNode node, @Nullable NodeDecorator decorator) {
		final List<Ref> refs = new ArrayList<>();
		for (Ref ref : node.refs) {
			// Because && binds tighter than ||, a ref is dropped if it is a stash@ ref while
			// stashes are hidden, or if a decorator exists and rejects it; a null decorator drops
			// nothing.
			if (!showStashes && ref.getName().startsWith("stash@") || decorator != null && !decorator.shows(ref)) {
				continue;
			}
			refs.add(ref);
		}
		return labels.labels(refs);
	}
}

/*
 * Answers two display questions about refs: whether a ref is shown, with tag refs hidden unless
 * showTags is set, and whether it belongs to the highlighted set.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class NodeDecorator {
	private final @NotNull RepoStatus status;
	private final @Nullable Set<?> refs;
	private final boolean showTags;
	private final boolean needsTree;

	NodeDecorator(@NotNull RepoStatus status, @Nullable Set<?> refs, boolean showTags, boolean needsTree) {
		this.status = status;
		this.refs = refs;
		this.showTags = showTags;
		this.needsTree = needsTree;
	}

	boolean shows(@NotNull Ref ref) {
		// A ref whose name starts with refs/tags/ is hidden when showTags is false; any other ref
		// is always shown.
		return showTags || !ref.getName().startsWith("refs/tags/");
	}

	boolean isHighlighted(@NotNull Ref ref) {
		// A null set means no ref is highlighted.
		return refs != null && refs.contains(ref);
	}
}

/*
 * Immutable graph display parameters. Each factory returns a new instance that copies the given
 * one except for the fields it sets. initial starts with no refs and every flag off except
 * showTags, and reset only turns anchorsKept on. forView swaps the view, renderer and display
 * flags, and withRefs replaces the refs and the limited flag.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class GraphParams {
	final @NotNull ViewMode view;
	/**
	 * Null means no ref set has been given yet; initial and reset leave it that way until withRefs
	 * supplies one.
	 */
	final @Nullable Set<Ref> refs;
	final boolean anchorsKept;
	final boolean showLogo;
	final boolean showStamps;
	final boolean showTags;
	final boolean needsTree;
	final boolean showLimited;
	final @NotNull GraphRendererFactory rendererFactory;

	private GraphParams(@NotNull ViewMode view, @Nullable Set<Ref> refs, boolean anchorsKept, boolean showLogo, boolean showStamps, boolean showTags, boolean needsTree, boolean showLimited, @NotNull GraphRendererFactory rendererFactory) {
		this.view = view;
		this.refs = refs;
		this.anchorsKept = anchorsKept;
		this.showLogo = showLogo;
		this.showStamps = showStamps;
		this.showTags = showTags;
		this.needsTree = needsTree;
		this.showLimited = showLimited;
		this.rendererFactory = rendererFactory;
	}

	@NotNull
	static GraphParams initial(@NotNull ViewMode view, @NotNull GraphRendererFactory factory, boolean showTags) {
		return new GraphParams(view, null, false, false, false, showTags, false, false, factory);
	}

	@NotNull
	static GraphParams reset(@NotNull GraphParams p) {
		return new GraphParams(p.view, p.refs, true, p.showLogo, p.showStamps, p.showTags, p.needsTree, p.showLimited, p.rendererFactory);
	}

	@NotNull
	static GraphParams forView(@NotNull ViewMode view, @NotNull GraphRendererFactory factory, boolean needsTree, boolean showStamps, boolean showLogo, @NotNull GraphParams p) {
		// Anchors survive only when the view stays the same. Example: anchorsKept true with an
		// unchanged view stays true, while switching to another view clears it.
		return new GraphParams(view, p.refs, p.anchorsKept && p.view == view, showLogo, showStamps, p.showTags, needsTree, p.showLimited, factory);
	}

	@NotNull
	static GraphParams withRefs(@Nullable Set<Ref> refs, boolean showLimited, @NotNull GraphParams p) {
		return new GraphParams(p.view, refs, p.anchorsKept, p.showLogo, p.showStamps, p.showTags, p.needsTree, showLimited, p.rendererFactory);
	}
}

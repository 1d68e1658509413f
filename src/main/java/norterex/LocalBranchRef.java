/*
 * A local branch ref that adds its upstream name (null when it has none) and its ahead and behind
 * counts.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class LocalBranchRef extends Ref {
	private final @Nullable RefName upstream;
	private final int ahead;
	private final int behind;

	LocalBranchRef(@NotNull RefName name, @NotNull CommitId id, boolean current, @Nullable RefName upstream, int ahead, int behind) {
		super(name, id, current);
		this.upstream = upstream;
		this.ahead = ahead;
		this.behind = behind;
	}

	@Nullable
	RefName trackedBranch() {
		return upstream;
	}

	int aheadCount() {
		return ahead;
	}

	int behindCount() {
		return behind;
	}

	boolean hasUpstream() {
		return upstream != null;
	}

	/**
	 * Answers the current marker for any highlighted ref, whether or not it is a local branch. The
	 * context is not consulted.
	 */
	@Nullable
	static RefMarker markerFor(@NotNull Ref ref, @NotNull RepositoryContext context) {
		return ref.isHighlighted() ? RefMarker.current : null;
	}
}

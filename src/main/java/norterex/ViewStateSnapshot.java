/*
 * Holds one captured view state: the graph selection, the selected branches and remotes, and the
 * optional selected stash and reflog entries. EMPTY has nothing selected.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

record ViewStateSnapshot(@NotNull GraphSelection graph, @NotNull List<RefInfo> branches, @NotNull List<RefInfo> remotes,
                         @Nullable ReflogSelection.Entry stash, @Nullable ReflogSelection.Entry reflog) {
	static final ViewStateSnapshot EMPTY = new ViewStateSnapshot(GraphSelection.EMPTY, List.of(), List.of(), null, null);

	@Nullable
	ReflogSelection.Entry getStashState() {
		return stash;
	}
}

/*
 * Receives the selected commit, ref, tree object and stash; any of them may be null.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
interface NodeSelectionListener {
	void selectionChanged(@Nullable CommitNode commit, @Nullable RefNode ref, @Nullable Object tree, @Nullable Ref stash);
}

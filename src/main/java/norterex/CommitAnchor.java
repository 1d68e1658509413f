/*
 * Anchor naming commits for a graph: the set constructor copies the ids and marks them for
 * selection, the single-id constructor does not select.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

record CommitAnchor(@NotNull Set<CommitId> ids, @Nullable Object scope, boolean select) {
	CommitAnchor(@NotNull Set<CommitId> ids, @Nullable Object scope) {
		this(Set.copyOf(ids), scope, true);
	}

	CommitAnchor(@NotNull CommitId id, @Nullable Object scope) {
		this(Set.of(id), scope, false);
	}
}

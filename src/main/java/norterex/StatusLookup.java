/*
 * Builds, from all refs, a map from ref name to ahead and behind counts for each local branch that
 * has a tracked branch, and answers lookups for any Ref.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class StatusLookup {
	private final Map<RefName, RefStatus> byRef = new HashMap<>();

	StatusLookup(@NotNull RefState refs) {
		for (Ref ref : refs.all()) {
			if (ref instanceof LocalBranchRef local && local.trackedBranch() != null) {
				final RefStatus status = new RefStatus(local.aheadCount(), local.behindCount());
				byRef.put(local.refName(), status);
				// The tracked branch gets the same status object; if two local branches track one
				// ref, the later one in refs.all() wins.
				byRef.put(local.trackedBranch(), status);
			}
		}
	}

	@Nullable
	RefStatus statusOf(@NotNull Object item) {
		// Non-Ref items and refs without an entry give null.
		return item instanceof Ref ref ? byRef.get(ref.refName()) : null;
	}
}

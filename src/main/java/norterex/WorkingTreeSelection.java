/*
 * Selected working tree entries together with their location and status. stagedCount counts staged
 * entries across the whole status, not only the selected ones, and gives 0 without a status.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

record WorkingTreeSelection(@Nullable RepoLocation location, @Nullable WorkingTreeStatus status, @NotNull List<WorkingTreeStatus.Entry> entries) {
	static final WorkingTreeSelection EMPTY = new WorkingTreeSelection(null, null, List.of());

	long stagedCount() {
		return status == null ? 0 : status.getEntries().stream().filter(WorkingTreeStatus.Entry::staged).count();
	}
}

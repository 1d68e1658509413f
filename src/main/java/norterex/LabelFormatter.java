/*
 * Turns a history row into its display string and picks an optional colour for it. Rows fall into
 * three cases, tested in order: a tracking pair, a commit, or a ref with an optional badge. Filter
 * mode adds a commit's ref in parentheses.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class LabelFormatter {
	private final @NotNull Color aheadBehind;
	private final @NotNull Color aheadBehindDimmed;
	private boolean filterMode;

	LabelFormatter(@NotNull Images images, @NotNull Color aheadBehind, @NotNull Color aheadBehindDimmed, @NotNull Composite parent, @NotNull Fonts fonts) {
		this.aheadBehind = aheadBehind;
		this.aheadBehindDimmed = aheadBehindDimmed;
	}

	@NotNull
	String format(@NotNull HistoryRow row) {
		// Tracking-pair rows take priority and are indented under their branch, with an arrow
		// marker.
		if (row.refPair != null) {
			return "    \u21b3 " + row.refPair.trackingRef + counts(row.status);
		}
		if (row.commit != null) {
			final Ref ref = row.commit.ref();
			// A commit gets its ref appended only in filter mode and only when the ref is
			// non-null. For example, "        • c  (main)".
			return "        \u2022 " + row.commit + (filterMode && ref != null ? "  (" + ref + ")" : "");
		}
		final String badge = row.badge != null ? "[" + row.badge.text() + "] " : "";
		// Only a local branch shows ahead and behind counts. For other refs, the status is
		// ignored.
		return badge + row.ref + (row.ref instanceof LocalBranchRef ? counts(row.status) : "");
	}

	@Nullable
	Color colorOf(@NotNull HistoryRow row) {
		if (row.refPair == null || row.status == null) {
			return null;
		}
		// Only tracking-pair rows with a status get a colour. It is the full colour when the row
		// is ahead by at least one, and the dimmed colour otherwise, even when the row is behind.
		return row.status.ahead() > 0 ? aheadBehind : aheadBehindDimmed;
	}

	void setFilterMode(boolean filterMode) {
		this.filterMode = filterMode;
	}

	boolean isFilterMode() {
		return filterMode;
	}

	@NotNull
	private static String counts(@Nullable RefStatus status) {
		// Returns an empty string when both counts are zero. Otherwise both are shown: ahead 2 and
		// behind 0 gives "  ↑2 ↓0".
		if (status == null || status.ahead() == 0 && status.behind() == 0) {
			return "";
		}
		return "  \u2191" + status.ahead() + " \u2193" + status.behind();
	}
}

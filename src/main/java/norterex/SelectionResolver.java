/*
 * Carries a selection of history rows over to a new list of rows by matching keys from a
 * caller-supplied function.
 */
package norterex;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

final class SelectionResolver {
	private SelectionResolver() {
	}

	@NotNull
	static Set<HistoryRow> resolve(@NotNull List<HistoryRow> existing, @NotNull Set<HistoryRow> selected, @NotNull List<HistoryRow> rows, boolean selectFirst, @NotNull Function<HistoryRow, Object> key) {
		// Keys are taken only from rows that are both in existing and in selected. Any new row
		// with one of those keys is selected; for example, a selected old row with key 7 selects
		// every new row whose key is 7.
		final Set<Object> keys = new HashSet<>();
		for (HistoryRow row : existing) {
			if (selected.contains(row)) {
				keys.add(key.apply(row));
			}
		}
		final Set<HistoryRow> result = new HashSet<>();
		for (HistoryRow row : rows) {
			if (keys.contains(key.apply(row))) {
				result.add(row);
			}
		}
		// The first new row is used only if nothing matched and selectFirst is set.
		if (result.isEmpty() && selectFirst && !rows.isEmpty()) {
			result.add(Objects.requireNonNull(rows.getFirst()));
		}
		return result;
	}
}

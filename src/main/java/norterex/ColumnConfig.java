/*
 * Tracks whether each named column is visible and runs every registered listener after each
 * change.
 */
package norterex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public final class ColumnConfig {
	static final String AUTHOR = "Author";
	static final String DATE = "Date";
	static final String ID = "Commit";
	static final String OVERLAPS = "Overlaps";

	/**
	 * Author and Date start visible and Commit and Overlaps hidden. Any column never set counts as
	 * hidden.
	 */
	private final Map<String, Boolean> visible = new LinkedHashMap<>(Map.of(AUTHOR, true, DATE, true, ID, false, OVERLAPS, false));

	/**
	 * Copy-on-write, so a listener can be added while a notification loops over the list.
	 */
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	void addListener(@NotNull Runnable listener) {
		listeners.add(listener);
	}

	boolean isVisible(@NotNull String column) {
		return visible.getOrDefault(column, false);
	}

	void setVisible(@NotNull String column, boolean show) {
		visible.put(column, show);
		// Listeners run even when the value did not change, and they receive no column name.
		listeners.forEach(Runnable::run);
	}
}

package norterex;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class ColumnConfig {
	static final String AUTHOR = "Author";
	static final String DATE = "Date";
	static final String ID = "Commit";

	private final Map<String, Boolean> visible = new LinkedHashMap<>(Map.of(AUTHOR, true, DATE, true, ID, false));

	boolean isVisible(@NotNull String column) {
		return visible.getOrDefault(column, false);
	}

	void setVisible(@NotNull String column, boolean show) {
		visible.put(column, show);
	}
}

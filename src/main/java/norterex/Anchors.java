package norterex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// For each registered token, a display line with the cell position and span it stands for.
final class Anchors {
	final List tokens;
	private final Map<Token, Hit> hits = new HashMap<>();

	Anchors(@NotNull List tokens) {
		this.tokens = tokens;
	}

	@Nullable
	Hit get(@NotNull Token token) {
		return hits.get(token);
	}

	/**
	 * A second put for the same token replaces its earlier hit; get returns null for a token never
	 * put.
	 */
	void put(@NotNull Token token, int line, int position, int span) {
		hits.put(token, new Hit(line, position, span));
	}
}

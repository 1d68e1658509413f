package norterex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Anchors: for each registered token, a display line with the cell position and span it stands for.
final class Lookup {
	final List registers;
	private final Map<Token, Hit> hits = new HashMap<>();

	Lookup(@NotNull List registers) {
		this.registers = registers;
	}

	@Nullable
	Hit get(@NotNull Token register) {
		return hits.get(register);
	}

	void put(@NotNull Token register, int line, int position, int span) {
		hits.put(register, new Hit(line, position, span));
	}
}

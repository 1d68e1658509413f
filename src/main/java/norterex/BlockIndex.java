/*
 * Maps line numbers to change blocks in a hash map; create builds an empty index, and put replaces
 * any block already stored at that line.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

final class BlockIndex {
	private final Map<Integer, ChangeBlock> blocks = new HashMap<>();

	private BlockIndex() {
	}

	static BlockIndex create() {
		return new BlockIndex();
	}

	void put(int line, ChangeBlock block) {
		blocks.put(line, block);
	}

	/**
	 * Returns null when no block was put for this line.
	 */
	@Nullable
	ChangeBlock get(int line) {
		return blocks.get(line);
	}
}

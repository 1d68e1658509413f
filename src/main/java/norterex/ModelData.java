/*
 * Pairs a possibly null list of SequenceBlocks with the Comparison they belong to.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ModelData {
	@Nullable
	private final List<SequenceBlock> blocks;
	final Comparison comparison;

	ModelData(@Nullable List<SequenceBlock> blocks, @NotNull Comparison comparison) {
		this.blocks = blocks;
		this.comparison = comparison;
	}

	/**
	 * Null when no blocks were given, so callers must check before use.
	 */
	@Nullable
	List<SequenceBlock> getBlocks() {
		return blocks;
	}
}

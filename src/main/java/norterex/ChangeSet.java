/*
 * Holds the two compared line sequences, the matched blocks between them, optional line markers
 * and the compare option; every field is set once in the constructor, and the getters return the
 * stored references.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ChangeSet {
	final NormalizedLines left;
	final NormalizedLines right;
	private final List<SequenceBlock> blocks;
	@Nullable
	private final LineMarkers markers;
	final CompareOption option;

	ChangeSet(@NotNull NormalizedLines left, @NotNull NormalizedLines right, @NotNull List blocks, @Nullable LineMarkers markers,
	          @NotNull CompareOption option) {
		this.left = left;
		this.right = right;
		this.blocks = blocks;
		this.markers = markers;
		this.option = option;
	}

	List<SequenceBlock> getBlocks() {
		return blocks;
	}

	@Nullable
	LineMarkers getMarkers() {
		return markers;
	}
}

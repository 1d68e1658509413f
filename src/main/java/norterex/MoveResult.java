/*
 * Bundles a move detection's model, its in-line change markers (null when there are none) and its
 * list of moves. The references are stored as they are passed in.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MoveResult {
	private final ModelData model;
	@Nullable
	private final LineMarkers markers;
	private final List<Move> moveList;

	MoveResult(@NotNull ModelData model, @Nullable LineMarkers markers, @NotNull List<Move> moveList) {
		this.model = model;
		this.markers = markers;
		this.moveList = moveList;
	}

	ModelData getModel() {
		return model;
	}

	@Nullable
	LineMarkers getMarkers() {
		return markers;
	}

	List<Move> getMoveList() {
		return moveList;
	}
}

package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MoveResult {
	private final ModelData model;
	@Nullable
	private final LineMoves moves;
	private final List<Move> moveList;

	MoveResult(@NotNull ModelData model, @Nullable LineMoves moves, @NotNull List<Move> moveList) {
		this.model = model;
		this.moves = moves;
		this.moveList = moveList;
	}

	ModelData getModel() {
		return model;
	}

	@Nullable
	LineMoves getMoves() {
		return moves;
	}

	List<Move> getMoveList() {
		return moveList;
	}
}

package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

// The changes inside a moved range, one marker list (or null) per line of each side.
final class MoveDetail {
	private final List[] leftMoves;
	private final List[] rightMoves;

	MoveDetail(@NotNull List[] leftMoves, @NotNull List[] rightMoves) {
		this.leftMoves = leftMoves;
		this.rightMoves = rightMoves;
	}

	List[] getLeftMoves() {
		return leftMoves;
	}

	List[] getRightMoves() {
		return rightMoves;
	}
}

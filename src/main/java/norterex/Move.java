/*
 * Immutable value for one moved range with half-open bounds on each side, a moveId and an optional
 * MoveDetail; e.g. leftFrom 3 and leftTo 5 cover cells 3 and 4.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

// A moved range: left cells [leftFrom, leftTo) went to right cells [rightFrom, rightTo).
final class Move {
	private final int leftFrom;
	private final int leftTo;
	private final int rightFrom;
	private final int rightTo;
	private final int moveId;
	@Nullable
	private final MoveDetail detail;

	Move(int leftFrom, int leftTo, int rightFrom, int rightTo, int moveId, @Nullable MoveDetail detail) {
		this.leftFrom = leftFrom;
		this.leftTo = leftTo;
		this.rightFrom = rightFrom;
		this.rightTo = rightTo;
		this.moveId = moveId;
		this.detail = detail;
	}

	int getLeftFrom() {
		return leftFrom;
	}

	int getLeftTo() {
		return leftTo;
	}

	int getRightFrom() {
		return rightFrom;
	}

	int getRightTo() {
		return rightTo;
	}

	int getMoveId() {
		return moveId;
	}

	@Nullable
	MoveDetail getDetail() {
		return detail;
	}
}

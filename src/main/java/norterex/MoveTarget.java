package norterex;

// The opposite fragment of a moved block: its block, its lines [fromLine, toLine) and the move.
final class MoveTarget implements MoveStyle {
	final int blockIndex;
	final int fromLine;
	final int toLine;
	final int moveId;

	/**
	 * Values are stored unchecked; toLine is exclusive.
	 */
	MoveTarget(int blockIndex, int fromLine, int toLine, int moveId) {
		this.blockIndex = blockIndex;
		this.fromLine = fromLine;
		this.toLine = toLine;
		this.moveId = moveId;
	}

	@Override
	public int getMoveId() {
		return moveId;
	}
}

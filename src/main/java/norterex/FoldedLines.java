package norterex;

// Placeholder line for the hidden cells [fromCell, tillCell) of a side.
final class FoldedLines {
	final int count;
	final int fromCell;
	final int tillCell;

	FoldedLines(int count, int fromCell, int tillCell) {
		this.count = count;
		this.fromCell = fromCell;
		this.tillCell = tillCell;
	}

	@Override
	public String toString() {
		return "⋯ " + count + (count == 1 ? " unchanged line" : " unchanged lines");
	}
}

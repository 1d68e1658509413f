package norterex;

// Meta line closing a changed block on one side.
final class DiffLine {
	final int leftCount;
	final int rightCount;

	DiffLine(int leftCount, int rightCount) {
		this.leftCount = leftCount;
		this.rightCount = rightCount;
	}

	@Override
	public String toString() {
		return "-" + leftCount + " +" + rightCount;
	}
}

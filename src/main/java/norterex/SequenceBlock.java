package norterex;

// A changed range of lines; the "to" lines are inclusive, an empty side has to == from - 1.
final class SequenceBlock {
	private final int leftFrom;
	private final int leftTo;
	private final int rightFrom;
	private final int rightTo;

	SequenceBlock(int leftFrom, int leftTo, int rightFrom, int rightTo) {
		this.leftFrom = leftFrom;
		this.leftTo = leftTo;
		this.rightFrom = rightFrom;
		this.rightTo = rightTo;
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

	int getFrom(Side side) {
		return side.isLeft() ? leftFrom : rightFrom;
	}

	int getTo(Side side) {
		return side.isLeft() ? leftTo : rightTo;
	}

	@Override
	public String toString() {
		return "[" + leftFrom + "-" + leftTo + " : " + rightFrom + "-" + rightTo + "]";
	}
}

/*
 * Left or right side of a comparison; LEFT is primary, the index is the ordinal (0 or 1), and
 * opposite swaps the two.
 */
package norterex;

enum Side {
	LEFT, RIGHT;

	boolean isLeft() {
		return this == LEFT;
	}

	boolean isRight() {
		return this == RIGHT;
	}

	boolean isPrimary() {
		return this == LEFT;
	}

	int getIndex() {
		return ordinal();
	}

	Side opposite() {
		return this == LEFT ? RIGHT : LEFT;
	}
}

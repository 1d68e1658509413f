package norterex;

import org.jetbrains.annotations.NotNull;

// The side of the compare panel the user selected last; next and previous change go through it.
final class SideSelection {
	private Side side = Side.RIGHT;

	void select(@NotNull Side side) {
		this.side = side;
	}

	@NotNull
	Side getSide() {
		return side;
	}
}

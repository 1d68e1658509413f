package norterex;

// Told of the lines added to and removed from a text.
interface LineListener {
	default void onAdded(int line) {
	}

	default void onRemoved(int line) {
	}
}

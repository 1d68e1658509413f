package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

// The changes inside a moved range, one marker list (or null) per line of each side.
final class MoveDetail {
	private final List[] leftMarkers;
	private final List[] rightMarkers;

	/**
	 * Both arrays are stored as given, without copying.
	 */
	MoveDetail(@NotNull List[] leftMarkers, @NotNull List[] rightMarkers) {
		this.leftMarkers = leftMarkers;
		this.rightMarkers = rightMarkers;
	}

	List[] getLeftMarkers() {
		return leftMarkers;
	}

	List[] getRightMarkers() {
		return rightMarkers;
	}
}

/*
 * Keeps the comparison and the move-detection flag in volatile fields, so a reader on another
 * thread sees the latest value that was set.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

// The comparison settings the changes model reads on each computation.
final class ComparisonContext {
	static final class MoveSetting {
		private final boolean enabled;

		MoveSetting(boolean enabled) {
			this.enabled = enabled;
		}

		boolean isEnabled() {
			return enabled;
		}
	}

	private volatile Comparison comparison;
	private volatile MoveSetting moveDetection;

	ComparisonContext(@NotNull Comparison comparison, boolean detectMoves) {
		this.comparison = comparison;
		this.moveDetection = new MoveSetting(detectMoves);
	}

	Comparison getComparison() {
		return comparison;
	}

	MoveSetting getMoveDetection() {
		return moveDetection;
	}

	void setMoveDetection(boolean enabled) {
		// Replaces the setting object instead of changing it, so a MoveSetting that a reader
		// already holds never changes under it.
		moveDetection = new MoveSetting(enabled);
	}
}

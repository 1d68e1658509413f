/*
 * Wraps a diff mode as a value object; two options are equal exactly when their modes match.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class DiffOptions {
	@NotNull
	private final DiffModes mode;

	DiffOptions(@NotNull DiffModes mode) {
		this.mode = mode;
	}

	@NotNull
	DiffModes getMode() {
		return mode;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DiffOptions other && other.mode == mode;
	}

	@Override
	public int hashCode() {
		return mode.hashCode();
	}
}

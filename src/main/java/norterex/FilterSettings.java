/*
 * Holds a mutable filter mode that starts at ALL, read through mode() and replaced by setMode.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class FilterSettings {
	private @NotNull FilterMode mode = FilterMode.ALL;

	@NotNull
	FilterMode mode() {
		return mode;
	}

	void setMode(@NotNull FilterMode mode) {
		this.mode = mode;
	}
}

/*
 * Value pairing diff modes with diff options; DEFAULT uses word mode for both.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class Comparison {
	static final Comparison DEFAULT = new Comparison(DiffModes.WORDS, new DiffOptions(DiffModes.WORDS));

	private final DiffModes modes;
	private final DiffOptions options;

	Comparison(@NotNull DiffModes modes, @NotNull DiffOptions options) {
		this.modes = modes;
		this.options = options;
	}

	DiffModes getModes() {
		return modes;
	}

	DiffOptions getOptions() {
		return options;
	}

	CompareOption adjust(@NotNull CompareOption option) {
		return option;
	}

	static boolean isSame(@Nullable Comparison a, @Nullable Comparison b) {
		// True when both are null; a null is never the same as a non-null comparison.
		return Objects.equals(a, b);
	}

	@Override
	public boolean equals(Object o) {
		// Equal when the modes are the same constant and the options are equal; hashCode combines
		// the same two fields, so equal comparisons hash alike.
		return o instanceof Comparison other && other.modes == modes && other.options.equals(options);
	}

	@Override
	public int hashCode() {
		return modes.hashCode() * 31 + options.hashCode();
	}

	@Override
	public String toString() {
		return modes + "/" + options.getMode();
	}
}

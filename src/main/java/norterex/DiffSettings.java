package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DiffSettings {
	private final TextPair texts;
	private final DiffModes modes;
	private final CancelChecker cancel;
	@Nullable
	private final DiffModes mode;

	DiffSettings(@NotNull TextPair texts, @NotNull DiffModes modes, @NotNull CancelChecker cancel, @Nullable DiffModes mode) {
		this.texts = texts;
		this.modes = modes;
		this.cancel = cancel;
		this.mode = mode;
	}

	// Word changes only where both the comparison and its options ask for them.
	@NotNull
	DiffModes build() {
		return modes == DiffModes.WORDS && (mode == null || mode == DiffModes.WORDS) ? DiffModes.WORDS : DiffModes.LINES;
	}
}

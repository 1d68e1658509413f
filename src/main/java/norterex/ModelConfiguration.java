/*
 * Bundles the settings for building a comparison model: the lines, the comparison, whitespace
 * mode, filter and three flags. All fields are final, so a changed setting needs a new instance.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

final class ModelConfiguration {
	final List lines;
	final Comparison comparison;
	final WhitespaceMode whitespaceMode;
	final boolean enabled;
	final FilterMode filter;
	final boolean flag;
	final boolean detectMoves;

	ModelConfiguration(@NotNull List lines, @NotNull Comparison comparison, @NotNull WhitespaceMode whitespaceMode,
	                   boolean enabled, @NotNull FilterMode filter, boolean flag, boolean detectMoves) {
		this.lines = lines;
		this.comparison = comparison;
		this.whitespaceMode = whitespaceMode;
		this.enabled = enabled;
		this.filter = filter;
		this.flag = flag;
		this.detectMoves = detectMoves;
	}

	@Override
	public String toString() {
		// Prints enabled under the name folding and leaves out lines and flag, so two
		// configurations differing only in those print alike.
		return "comparison=" + comparison + ";whitespace=" + whitespaceMode + ";folding=" + enabled + ";filter=" + filter
			+ ";moves=" + detectMoves;
	}
}

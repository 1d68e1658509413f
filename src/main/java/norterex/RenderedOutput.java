/*
 * Holds one render result: the full text, the StyledTextBuilder holding its styling, and an
 * insertion-ordered map from integer keys to RenderedLine. getLines returns the stored map itself,
 * so callers share it.
 */
package norterex;

import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;

final class RenderedOutput {
	private final @NotNull String text;
	private final @NotNull StyledTextBuilder builder;
	private final @NotNull LinkedHashMap<Integer, RenderedLine> lines;

	RenderedOutput(@NotNull String text, @NotNull StyledTextBuilder builder, @NotNull LinkedHashMap<Integer, RenderedLine> lines) {
		this.text = text;
		this.builder = builder;
		this.lines = lines;
	}

	@NotNull
	static RenderedOutput empty() {
		return new RenderedOutput("", new StyledTextBuilder(), new LinkedHashMap<>());
	}

	@NotNull
	String getText() {
		return text;
	}

	@NotNull
	StyledTextBuilder getBuilder() {
		return builder;
	}

	@NotNull
	LinkedHashMap<Integer, RenderedLine> getLines() {
		return lines;
	}
}

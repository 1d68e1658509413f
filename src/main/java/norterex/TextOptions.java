package norterex;

import java.nio.charset.Charset;

import org.jetbrains.annotations.Nullable;

// How a side is read: its charset (null: detect) and the context lines around changes.
final class TextOptions {
	@Nullable
	final Charset charset;
	final int contextLines;

	TextOptions(@Nullable Charset charset, int contextLines) {
		this.charset = charset;
		this.contextLines = contextLines;
	}

	@Nullable
	static TextOptions withContextLines(@Nullable TextOptions options, int contextLines) {
		return new TextOptions(options != null ? options.charset : null, contextLines);
	}
}

/*
 * Renders a small subset of Markdown into a StyledTextBuilder line by line: fenced code blocks,
 * headings starting with #, and inline code spans, double-asterisk bold, links and backslash
 * escapes. In plain mode every construct is written as bare text, which toPlainText uses to strip
 * the markup. A newline is written before every line but the first, so the output keeps the
 * input's line count even where fence lines add no text.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MarkdownRenderer {
	private MarkdownRenderer() {
	}

	static void render(@NotNull String markdown, @NotNull StyledTextBuilder output, @NotNull ThemeKey codeBackground,
	                   @NotNull MarkdownOptions options, @NotNull LinkPolicy linkPolicy, boolean plain) {
		// The -1 limit keeps trailing empty strings, so a trailing newline in the input survives
		// in the output.
		final String[] lines = markdown.split("\n", -1);
		// Holds the three marker characters of an open code block, or null outside one.
		String fence = null;
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				output.append("\n");
			}
			final String line = lines[i];
			final String trimmed = line.strip();
			if (fence != null) {
				// A block closes only at a line starting with the same three characters, and that
				// line adds no text; a block opened by ~~~ shows a ``` line as code.
				if (trimmed.startsWith(fence)) {
					fence = null;
				}
				else {
					// The untrimmed line is appended, so code keeps its indentation.
					appendCode(output, line, codeBackground, plain);
				}
				continue;
			}
			if (trimmed.startsWith("```") || trimmed.startsWith("~~~")) {
				// Only the first three characters are kept, so a four-backtick opener is closed by
				// any line starting with three backticks.
				fence = trimmed.substring(0, 3);
				continue;
			}
			if (trimmed.startsWith("#")) {
				// All leading # characters and the whitespace after them are removed; e.g. "##
				// Setup" becomes "Setup", and "#tag" also counts as a heading and becomes "tag".
				final String heading = trimmed.replaceFirst("^#+\\s*", "");
				if (plain) {
					output.append(heading);
				}
				else {
					output.appendTitle(heading);
				}
				continue;
			}
			// Any other line, including one inside no block, goes through inline parsing.
			renderInline(line, output, codeBackground, linkPolicy, plain);
		}
	}

	@NotNull
	static String toPlainText(@NotNull String markdown) {
		final StyledTextBuilder builder = new StyledTextBuilder();
		// The policy refuses every link and plain is true, so only label and code text are written
		// and the theme key has no effect.
		render(markdown, builder, new ThemeKey("markdown.background"), MarkdownOptions.DEFAULT, url -> false, true);
		return builder.getText();
	}

	private static void renderInline(@NotNull String line, @NotNull StyledTextBuilder output, @NotNull ThemeKey codeBackground,
	                                 @NotNull LinkPolicy linkPolicy, boolean plain) {
		// Collects ordinary characters so each run reaches the builder as one append; it is
		// flushed before every styled piece to keep the order of the text.
		final StringBuilder pending = new StringBuilder();
		int i = 0;
		while (i < line.length()) {
			final char c = line.charAt(i);
			// A backslash before a character that is neither letter nor digit outputs that
			// character literally, so "\*" prints "*"; before a letter or digit, or at line end,
			// the backslash stays as text.
			if (c == '\\' && i + 1 < line.length() && !Character.isLetterOrDigit(line.charAt(i + 1))) {
				pending.append(line.charAt(i + 1));
				i += 2;
				continue;
			}
			if (c == '`') {
				final int end = line.indexOf('`', i + 1);
				// Without a closing backtick, end is -1 and the backtick falls through as an
				// ordinary character.
				if (end > i) {
					flush(pending, output);
					appendCode(output, line.substring(i + 1, end), codeBackground, plain);
					i = end + 1;
					continue;
				}
			}
			if (c == '*' && line.startsWith("**", i)) {
				final int end = line.indexOf("**", i + 2);
				// The bold text must not be empty: for "****" end equals i + 2, so the asterisks
				// are kept as they are.
				if (end > i + 2) {
					flush(pending, output);
					if (plain) {
						output.append(line.substring(i + 2, end));
					}
					else {
						output.appendTitle(line.substring(i + 2, end));
					}
					i = end + 2;
					continue;
				}
			}
			if (c == '[') {
				// A bracket with no "](" and ")" after it stays plain text.
				final int[] link = findLink(line, i);
				if (link != null) {
					flush(pending, output);
					final String label = line.substring(i + 1, link[0]);
					// For "[a](b)" link is {2, 4}: the label lies between the bracket and ']', and
					// the url starts two past it and ends before ')'.
					final String url = line.substring(link[0] + 2, link[1]);
					// In plain mode, or when the policy refuses the url, only the label is
					// written.
					if (!plain && linkPolicy.shouldRenderLink(url)) {
						output.appendLink(label, url);
					}
					else {
						output.append(label);
					}
					// Parsing resumes just after the closing parenthesis.
					i = link[1] + 1;
					continue;
				}
			}
			pending.append(c);
			i++;
		}
		flush(pending, output);
	}

	private static int @Nullable [] findLink(@NotNull String line, int open) {
		// Takes the first "](" after the bracket and the first ')' after that, so a url containing
		// ')' is cut at its first one.
		final int close = line.indexOf("](", open + 1);
		if (close < 0) {
			return null;
		}
		final int end = line.indexOf(')', close + 2);
		return end < 0 ? null : new int[]{close, end};
	}

	private static void appendCode(@NotNull StyledTextBuilder output, @NotNull String code, @NotNull ThemeKey background,
	                               boolean plain) {
		if (plain) {
			output.append(code);
		}
		else {
			output.appendBackground(code, background);
		}
	}

	/**
	 * Writes nothing for an empty buffer and clears it after writing so it can be reused.
	 */
	private static void flush(@NotNull StringBuilder pending, @NotNull StyledTextBuilder output) {
		if (!pending.isEmpty()) {
			output.append(pending.toString());
			pending.setLength(0);
		}
	}
}

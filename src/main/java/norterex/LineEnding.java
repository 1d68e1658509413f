/*
 * Classifies line separators and supplies a writer for a single separator. NONE and MIXED have no
 * separator, so supplyLineSeparatorWriter returns null for them.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

enum LineEnding {
	LF("\n"), CRLF("\r\n"), CR("\r"), NONE(null), MIXED(null);

	@Nullable
	private final String separator;

	LineEnding(@Nullable String separator) {
		this.separator = separator;
	}

	@Nullable
	LineSeparatorWriter supplyLineSeparatorWriter() {
		return separator == null ? null : new LineSeparatorWriter(separator);
	}

	static boolean hasLineSeparator(String line) {
		// A line ending in "\r\n" also passes, through its final "\n".
		return line.endsWith("\n") || line.endsWith("\r");
	}

	static LineEnding of(TextLines lines) {
		LineEnding found = NONE;
		for (int i = 0; i < lines.size(); i++) {
			String separator = TextUtil.getLineSeparator(lines.get(i));
			LineEnding ending = separator.equals("\r\n") ? CRLF : separator.equals("\n") ? LF : separator.equals("\r") ? CR : NONE;
			// Lines without a separator, such as a last line without one, never change the result.
			// For example, "a\n" then "b" gives LF, while "a\r\n" then "b\n" gives MIXED.
			if (ending == NONE) {
				continue;
			}
			if (found != NONE && found != ending) {
				return MIXED;
			}
			found = ending;
		}
		return found;
	}
}

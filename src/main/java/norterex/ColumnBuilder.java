/*
 * Turns each text line into an array with one style per character, marking spaces and tabs as
 * ignored, shown white space or plain, according to the white-space mode.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class ColumnBuilder {
	private ColumnBuilder() {
	}

	// Per line and character: white space is IGNORED where the whitespace mode leaves it out of the comparison.
	static ColumnStyle[][] build(@NotNull TextLines lines, @NotNull WhitespaceMode mode) {
		ColumnStyle[][] columns = new ColumnStyle[lines.size()][];
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			// Cutting off the line separator makes the row cover only the visible characters, so a
			// line that is only a separator gets an empty row.
			String content = line.substring(0, line.length() - TextUtil.getLineSeparator(line).length());
			int trailing = content.length();
			// trailing ends just after the last non-white character. For "a b  " it is 3, so with
			// IgnoreTrailing only indices 3 and 4 become IGNORED, and index 1 stays WHITESPACE.
			while (trailing > 0 && Character.isWhitespace(content.charAt(trailing - 1))) {
				trailing--;
			}
			ColumnStyle[] row = new ColumnStyle[content.length()];
			for (int c = 0; c < row.length; c++) {
				boolean blank = content.charAt(c) == ' ' || content.charAt(c) == '\t';
				boolean ignored = blank && (mode == WhitespaceMode.IgnoreAll || mode == WhitespaceMode.IgnoreTrailing && c >= trailing);
				row[c] = ignored ? ColumnStyle.IGNORED : blank ? ColumnStyle.WHITESPACE : ColumnStyle.PLAIN;
			}
			columns[i] = row;
		}
		return columns;
	}
}

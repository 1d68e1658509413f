/*
 * Line-ending helpers: find a line's trailing separator, test for one, join lines with \n, and
 * turn \r\n and lone \r into \n.
 */
package norterex;

import java.util.List;

final class TextUtil {
	private TextUtil() {
	}

	static String getLineSeparator(String line) {
		// Checked before \n and \r so a CRLF ending is reported whole; a line ending in neither
		// gives "".
		if (line.endsWith("\r\n")) {
			return "\r\n";
		}
		return line.endsWith("\n") ? "\n" : line.endsWith("\r") ? "\r" : "";
	}

	static boolean endsWithNewline(String line) {
		return !getLineSeparator(line).isEmpty();
	}

	static String join(List<String> lines) {
		return String.join("\n", lines);
	}

	static String normalize(String text) {
		// \r\n is replaced first so it becomes one \n rather than two.
		return text.replace("\r\n", "\n").replace('\r', '\n');
	}
}

package norterex;

final class TextUtil {
	private TextUtil() {
	}

	static String getLineSeparator(String line) {
		if (line.endsWith("\r\n")) {
			return "\r\n";
		}
		return line.endsWith("\n") ? "\n" : line.endsWith("\r") ? "\r" : "";
	}
}

/*
 * Percent-escapes characters outside printable ASCII, and normalizes URLs through java.net.URI,
 * falling back to escaping when parsing fails.
 */
package norterex;

import java.net.URI;
import java.net.URISyntaxException;

import org.jetbrains.annotations.NotNull;

final class UrlUtil {
	private UrlUtil() {
	}

	static @NotNull String escape(@NotNull String text) {
		return escape(text, false);
	}

	static @NotNull String escape(@NotNull String text, boolean keepSpaces) {
		final StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c < ' ' || c == '%' || c > '~' || c == ' ' && !keepSpaces) {
				// Example: a space becomes %20 and 0xE9 becomes %E9; a char above 0xFF gives more
				// than two hex digits, since the width is only a minimum.
				sb.append(String.format("%%%02X", (int) c));
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	static @NotNull String encode(@NotNull String url, boolean asciiOnly) {
		try {
			final URI uri = new URI(url);
			return asciiOnly ? uri.toASCIIString() : uri.toString();
		}
		catch (URISyntaxException e) {
			// A string that URI rejects is escaped as a whole instead, with spaces encoded.
			return escape(url, false);
		}
	}
}

/*
 * Static string helpers for null and empty normalization, trimming by a character set, menu label
 * text, common prefix and suffix lengths, and splitting by a separator or by line breaks.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class StringUtil {
	private StringUtil() {
	}

	static @Nullable String trimToNull(@Nullable String s) {
		return s == null ? null : emptyToNull(s.trim());
	}

	static @Nullable String nullIfBlank(@Nullable String s) {
		return s == null || s.isBlank() ? null : s;
	}

	static @Nullable String emptyToNull(@Nullable String s) {
		return s == null || s.isEmpty() ? null : s;
	}

	static @NotNull String nullToEmpty(@Nullable String s) {
		return s == null ? "" : s;
	}

	/**
	 * Removes the characters listed in chars from the chosen ends, e.g. trim("--a-b--", "-", true,
	 * false) gives "a-b--". The second loop stops at start, so a string made only of trim
	 * characters yields "".
	 */
	static @NotNull String trim(@NotNull String s, @NotNull String chars, boolean leading, boolean trailing) {
		int start = 0;
		int end = s.length();
		while (leading && start < end && chars.indexOf(s.charAt(start)) >= 0) {
			start++;
		}
		while (trailing && end > start && chars.indexOf(s.charAt(end - 1)) >= 0) {
			end--;
		}
		return s.substring(start, end);
	}

	/**
	 * Strips mnemonic markers: "&&" is parked as NUL, each single "&" is dropped, then NUL becomes
	 * "&", so "Save && E&xit" becomes "Save & Exit".
	 */
	static @NotNull String toPlainText(@NotNull String actionName) {
		return actionName.replace("&&", "\0").replace("&", "").replace("\0", "&");
	}

	static int commonPrefixLength(@NotNull String a, @NotNull String b) {
		final int max = Math.min(a.length(), b.length());
		int i = 0;
		while (i < max && a.charAt(i) == b.charAt(i)) {
			i++;
		}
		return i;
	}

	/**
	 * Counts equal characters from the ends, capped at the shorter length, so "abc" and "bc" give
	 * 2 without running past an index.
	 */
	static int commonSuffixLength(@NotNull String a, @NotNull String b) {
		final int max = Math.min(a.length(), b.length());
		int i = 0;
		while (i < max && a.charAt(a.length() - 1 - i) == b.charAt(b.length() - 1 - i)) {
			i++;
		}
		return i;
	}

	static @NotNull Iterable<String> split(@NotNull String s, @NotNull String separator) {
		return split(s, separator, true);
	}

	/**
	 * The last part is always considered: with keepEmpty, "a,,b," split on "," gives [a, "", b,
	 * ""], and without it [a, b]. An empty input gives [""] when empty parts are kept and []
	 * otherwise.
	 */
	static @NotNull List<String> split(@NotNull String s, @NotNull String separator, boolean keepEmpty) {
		final List<String> parts = new ArrayList<>();
		int start = 0;
		while (true) {
			final int index = s.indexOf(separator, start);
			final String part = index < 0 ? s.substring(start) : s.substring(start, index);
			if (keepEmpty || !part.isEmpty()) {
				parts.add(part);
			}
			if (index < 0) {
				return parts;
			}
			start = index + separator.length();
		}
	}

	static @NotNull List<String> splitLines(@NotNull String text, boolean keepTerminators) {
		final List<String> lines = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c == '\n' || c == '\r') {
				// "\r\n" counts as one terminator, and a lone "\r" or "\n" as one each, so
				// "a\r\nb" gives [a, b], or [a\r\n, b] when terminators are kept.
				final int end = c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n' ? i + 2 : i + 1;
				lines.add(text.substring(start, keepTerminators ? end : i));
				start = end;
				// The loop's i++ then lands on end, which skips the "\n" of a "\r\n" pair.
				i = end - 1;
			}
		}
		// Text that ends with a terminator adds no trailing empty line, and empty text gives an
		// empty list.
		if (start < text.length()) {
			lines.add(text.substring(start));
		}
		return lines;
	}

	static @NotNull String replace(@NotNull String s, @NotNull String from, @NotNull String to) {
		return s.replace(from, to);
	}
}

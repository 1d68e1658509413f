/*
 * Precomputes one normalized string per line, aligned with the original TextLines by index, and
 * maps those strings to integer ids through a dictionary so lines can be compared as numbers.
 */
package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

// The lines as the whitespace mode compares them.
final class NormalizedLines {
	final TextLines lines;
	final String[] normalized;

	private NormalizedLines(TextLines lines, String[] normalized) {
		this.lines = lines;
		this.normalized = normalized;
	}

	static NormalizedLines create(@NotNull TextLines lines, @NotNull WhitespaceMode mode) {
		String[] normalized = new String[lines.size()];
		for (int i = 0; i < normalized.length; i++) {
			normalized[i] = normalize(lines.get(i), mode);
		}
		return new NormalizedLines(lines, normalized);
	}

	/**
	 * None keeps the text, IgnoreTrailing strips trailing whitespace, and IgnoreAll removes every
	 * whitespace run; e.g. " a b " becomes " a b" and "ab".
	 */
	static String normalize(String text, WhitespaceMode mode) {
		return switch (mode) {
			case None -> text;
			case IgnoreTrailing -> text.stripTrailing();
			case IgnoreAll -> text.replaceAll("\\s+", "");
		};
	}

	/**
	 * Pass the same dictionary for both sides so equal normalized lines get equal ids; a new
	 * string gets the dictionary size as its id, numbering strings 0, 1, 2 by first appearance.
	 */
	int[] ids(Map<String, Integer> dictionary) {
		int[] ids = new int[normalized.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = dictionary.computeIfAbsent(normalized[i], k -> dictionary.size());
		}
		return ids;
	}
}

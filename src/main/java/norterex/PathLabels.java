/*
 * Takes the text after the last '/' in toString(); without a slash, all of it is kept.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class PathLabels {
	private PathLabels() {
	}

	@NotNull
	static String label(@NotNull Object path) {
		final String text = path.toString();
		return text.substring(text.lastIndexOf('/') + 1);
	}
}

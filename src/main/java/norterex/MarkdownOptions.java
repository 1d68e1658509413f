/*
 * An option holder with no fields; DEFAULT is its only instance.
 */
package norterex;

final class MarkdownOptions {
	static final MarkdownOptions DEFAULT = new MarkdownOptions();

	private MarkdownOptions() {
	}
}

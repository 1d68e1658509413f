/*
 * Holds the horizontal ellipsis character for shortened text.
 */
package norterex;

final class Ellipsis {
	static final String ELLIPSIS = "\u2026";

	private Ellipsis() {
	}
}

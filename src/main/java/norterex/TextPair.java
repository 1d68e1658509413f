/*
 * Holds two TextLines values, one for the left side and one for the right.
 */
package norterex;

final class TextPair {
	final TextLines left;
	final TextLines right;

	TextPair(TextLines left, TextLines right) {
		this.left = left;
		this.right = right;
	}
}

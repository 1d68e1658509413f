/*
 * Tests whether a value lies in the half-open range from inclusive to to exclusive.
 */
package norterex;

final class Geometry {
	private Geometry() {
	}

	static boolean isInRange(long from, long value, long to) {
		return from <= value && value < to;
	}
}

/*
 * An immutable pair of line bounds, from and to, with getter-style accessors.
 */
package norterex;

record LineRange(int from, int to) {
	int getFrom() {
		return from;
	}

	int getTo() {
		return to;
	}
}

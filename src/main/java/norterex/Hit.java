/*
 * Plain immutable triple of an index, a position and a span.
 */
package norterex;

final class Hit {
	final int index;
	final int position;
	final int span;

	Hit(int index, int position, int span) {
		this.index = index;
		this.position = position;
		this.span = span;
	}
}

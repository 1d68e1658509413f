/*
 * A range described by a start offset and an end offset.
 */
package norterex;

interface Segment {
	int getStart();

	int getEnd();
}

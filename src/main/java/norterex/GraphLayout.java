/*
 * Holds the lane width and row height of a graph layout.
 */
package norterex;

record GraphLayout(int laneWidth, int rowHeight) {
}

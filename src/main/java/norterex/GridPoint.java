/*
 * Immutable pair of integer x and y coordinates.
 */
package norterex;

record GridPoint(int x, int y) {
}

/*
 * Immutable pair of x and y coordinates.
 */
package norterex;

record SplitPoint(int x, int y) {
}

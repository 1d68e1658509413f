/*
 * Predicate over a pair of integer x and y coordinates.
 */
package norterex;

@FunctionalInterface
interface PointFilter {
  boolean accept(int x, int y);
}

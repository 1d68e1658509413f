/*
 * Immutable pair of two ints, a and b.
 */
package norterex;

record ScoringPosition(int a, int b) {
}

/*
 * Immutable pair of int start and end positions with value equality.
 */
package norterex;

record Range(int start, int end) {
}

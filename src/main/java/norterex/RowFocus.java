/*
 * Immutable value holding the index of the focused row.
 */
package norterex;

record RowFocus(int row) {
}

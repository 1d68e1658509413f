/*
 * Records a caret position in the graph as a single row number.
 */
package norterex;

record GraphCaret(int row) {
}

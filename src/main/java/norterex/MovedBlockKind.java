/*
 * Marks a block as DEFAULT or MOVED.
 */
package norterex;

enum MovedBlockKind {
	DEFAULT, MOVED
}

/*
 * Gives the move id of a styled fragment. MoveTarget implements it.
 */
package norterex;

interface MoveStyle {
	int getMoveId();
}

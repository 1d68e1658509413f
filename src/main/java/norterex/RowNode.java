/*
 * Marker type with no members, so implementers share no contract beyond the type.
 */
package norterex;

interface RowNode {
}

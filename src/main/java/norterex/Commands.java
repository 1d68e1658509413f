/*
 * Marker interface with no members; CommandSet implements it.
 */
package norterex;

interface Commands {
}

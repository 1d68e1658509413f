/*
 * A marker interface with no members.
 */
package norterex;

interface ActionId {
}

/*
 * Declares an interface with no members.
 */
package norterex;

interface ContentsView {
}

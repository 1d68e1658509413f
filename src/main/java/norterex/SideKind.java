/*
 * Lowercase names for both sides, the left only, or the right only.
 */
package norterex;

enum SideKind {
	both, left, right
}

/*
 * Enum of selection policies, with the single constant standard.
 */
package norterex;

enum SelectionPolicy {
	standard
}

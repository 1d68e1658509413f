/*
 * Two alignment choices, center and fill.
 */
package norterex;

enum Alignment {
	CENTER,
	FILL
}

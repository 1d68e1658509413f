/*
 * Single-value enum marking a ref as current.
 */
package norterex;

enum RefMarker {
	current
}

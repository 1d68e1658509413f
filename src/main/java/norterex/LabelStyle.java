/*
 * Label styles; standard is the only constant, and LabelPalette always returns it.
 */
package norterex;

enum LabelStyle {
	standard
}

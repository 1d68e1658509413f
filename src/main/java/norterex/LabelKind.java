/*
 * Enum with a single constant, button.
 */
package norterex;

enum LabelKind {
	button
}

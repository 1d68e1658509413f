/*
 * Lists three whitespace handling modes: None, IgnoreTrailing and IgnoreAll.
 */
package norterex;

enum WhitespaceMode {
	None, IgnoreTrailing, IgnoreAll
}

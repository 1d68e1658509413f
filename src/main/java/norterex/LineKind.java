/*
 * Two kinds of line, text and meta, as a plain enum.
 */
package norterex;

enum LineKind {
	text, meta
}

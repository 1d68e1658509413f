/*
 * Lists graph kinds; only the standard kind is declared.
 */
package norterex;

enum GraphKind {
	standard
}

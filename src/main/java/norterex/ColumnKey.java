/*
 * Enum with a single constant, named at.
 */
package norterex;

enum ColumnKey {
	at
}

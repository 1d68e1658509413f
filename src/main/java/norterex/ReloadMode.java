/*
 * Single reload mode, SILENT.
 */
package norterex;

enum ReloadMode {
	SILENT
}

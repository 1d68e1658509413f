/*
 * Three alignment modes: fill, begin and center.
 */
package norterex;

enum Align {
	FILL, BEGIN, CENTER
}

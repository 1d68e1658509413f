/*
 * Single-valued enum; DEFAULT is its only constant.
 */
package norterex;

enum Scope {
	DEFAULT
}

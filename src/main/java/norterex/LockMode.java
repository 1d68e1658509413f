/*
 * Lock modes; READ is the only one defined.
 */
package norterex;

enum LockMode {
	READ
}

/*
 * Lists tree kinds; log is its only constant.
 */
package norterex;

enum TreeKinds {
	log
}

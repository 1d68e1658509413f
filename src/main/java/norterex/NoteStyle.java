/*
 * Lists note styles; DEFAULT is its only constant.
 */
package norterex;

enum NoteStyle {
	DEFAULT
}

/*
 * Lists transfer kinds; DEFAULT is its only constant.
 */
package norterex;

enum TransferKinds {
	DEFAULT
}

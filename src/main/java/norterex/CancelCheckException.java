/*
 * A checked exception with no message or cause, declared by CancelChecker.check.
 */
package norterex;

class CancelCheckException extends Exception {
	CancelCheckException() {
	}
}

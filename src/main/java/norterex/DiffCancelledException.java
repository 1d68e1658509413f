/*
 * Cancellation raised by diff work; it adds nothing to CancelledException.
 */
package norterex;

class DiffCancelledException extends CancelledException {
}

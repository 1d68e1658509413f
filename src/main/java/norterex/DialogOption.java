/*
 * Declares a final class whose only constructor is private, so it has no instances.
 */
package norterex;

final class DialogOption {
	private DialogOption() {
	}
}

/*
 * Callback for anything that can be asked to take keyboard focus.
 */
package norterex;

interface FocusRequester {
	void requestFocus();
}

/*
 * Receives the new top pixel whenever the left or the right side scrolls.
 */
package norterex;

interface ScrollCallback {
	void onLeftScroll(int topPixel);

	void onRightScroll(int topPixel);
}

/*
 * Returns a fixed blink interval of 500.
 */
package norterex;

final class UiTimings {
	private UiTimings() {
	}

	static int getBlinkInterval() {
		return 500;
	}
}

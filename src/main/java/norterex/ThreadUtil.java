/*
 * Sleeps for a time and, if interrupted, restores the thread's interrupt flag instead of throwing.
 */
package norterex;

final class ThreadUtil {
	private ThreadUtil() {
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

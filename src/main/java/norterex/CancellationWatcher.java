/*
 * Polls a CancelToken every 100 ms on a daemon thread and stops the run handle when it is
 * cancelled. signalStop sets the flag under the shared lock and wakes the thread, ending the loop
 * without waiting out the interval.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class CancellationWatcher implements Runnable {
	@NotNull
	private final RunHandle process;

	@NotNull
	private final CancelToken cancelToken;

	@NotNull
	private final Object lock = new Object();

	private boolean stopRequested;

	CancellationWatcher(@NotNull RunHandle process, @NotNull CancelToken cancelToken) {
		this.process = process;
		this.cancelToken = cancelToken;
	}

	@Override
	public void run() {
		synchronized (lock) {
			while (!stopRequested) {
				if (cancelToken.isCancelled()) {
					process.stop();
					break;
				}
				try {
					// lock.wait releases the lock, which lets signalStop get in during the pause.
					lock.wait(100L);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
	}

	final void start() {
		Thread thread = new Thread(this, "SgAgentRunnerStopWatcher");
		thread.setDaemon(true);
		thread.start();
	}

	final void signalStop() {
		synchronized (lock) {
			stopRequested = true;
			lock.notifyAll();
		}
	}
}

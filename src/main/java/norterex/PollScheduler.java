/*
 * Wraps Display.timerExec so a task either runs once after the fixed interval or is cancelled.
 * Both calls do nothing once the display is disposed.
 */
package norterex;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

final class PollScheduler {
	private final Display display;
	private final int intervalMillis;

	PollScheduler(@NotNull Display display, int intervalMillis) {
		this.display = display;
		this.intervalMillis = intervalMillis;
	}

	void schedule(@NotNull Runnable tick) {
		if (!display.isDisposed()) {
			display.timerExec(intervalMillis, tick);
		}
	}

	void cancel(@NotNull Runnable tick) {
		if (!display.isDisposed()) {
			// A negative delay tells SWT to cancel a pending run of this same Runnable.
			display.timerExec(-1, tick);
		}
	}
}

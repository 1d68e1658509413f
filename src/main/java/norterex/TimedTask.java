/*
 * Runs onTick on the widget's display after a delay, once or repeatedly, through SWT's timerExec,
 * and skips the tick once the widget is disposed. The scheduled flag keeps start from queuing a
 * second timer while one is pending.
 */
package norterex;

import org.eclipse.swt.widgets.Widget;
import org.jetbrains.annotations.NotNull;

abstract class TimedTask {
	private final int intervalMs;
	private final boolean repeating;
	private final @NotNull Widget widget;
	/**
	 * One Runnable instance is kept so that stop, which calls timerExec with -1, cancels the same
	 * timer that start queued.
	 */
	private final Runnable tick = this::tick;
	private boolean scheduled;

	TimedTask(int intervalMs, boolean repeating, @NotNull Widget widget) {
		this.intervalMs = intervalMs;
		this.repeating = repeating;
		this.widget = widget;
	}

	void start() {
		if (!scheduled && !widget.isDisposed()) {
			scheduled = true;
			widget.getDisplay().timerExec(intervalMs, tick);
		}
	}

	void stop() {
		scheduled = false;
		if (!widget.isDisposed()) {
			widget.getDisplay().timerExec(-1, tick);
		}
	}

	private void tick() {
		scheduled = false;
		if (widget.isDisposed()) {
			return;
		}
		onTick();
		if (repeating) {
			start();
		}
	}

	protected abstract void onTick();
}

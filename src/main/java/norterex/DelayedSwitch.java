/*
 * Reports an active state to its target only after a delay but an inactive state at once, passing
 * the activation time or null.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DelayedSwitch {
	private final @NotNull Composite owner;
	private final long delay;
	private final @NotNull Consumer<@Nullable Long> target;
	private long activeSince;

	DelayedSwitch(@NotNull Composite owner, long delay, @NotNull Consumer<@Nullable Long> target) {
		this.owner = owner;
		this.delay = delay;
		this.target = target;
		target.accept(null);
	}

	void setActive(boolean active) {
		// Zero marks inactive, and a repeat of the current state or a disposed owner is ignored.
		if (active == (activeSince != 0) || owner.isDisposed()) {
			return;
		}
		if (!active) {
			activeSince = 0;
			target.accept(null);
			return;
		}
		final long since = System.currentTimeMillis();
		activeSince = since;
		owner.getDisplay().timerExec((int) delay, () -> {
			// Drops stale timers: activate at 1000 with delay 500, deactivate at 1200, and at 1500
			// activeSince is 0, so nothing is reported.
			if (activeSince == since && !owner.isDisposed()) {
				target.accept(since);
			}
		});
	}
}

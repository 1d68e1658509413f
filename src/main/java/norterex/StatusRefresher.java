/*
 * Runs a task on the scheduler and hands its result to a callback on the UI thread of the shell.
 */
package norterex;

import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

final class StatusRefresher {
	private final Scheduler scheduler;
	private final UiContext uiContext;

	StatusRefresher(@NotNull StatusService statusService, @NotNull RevisionModel revisionModel, @NotNull FileMonitor fileMonitor, @NotNull Path root,
	                @NotNull Scheduler scheduler, @NotNull UiContext uiContext) {
		this.scheduler = scheduler;
		this.uiContext = uiContext;
	}

	<T> void refresh(@NotNull Callable<T> task, @NotNull Consumer<T> done) {
		scheduler.execute(() -> {
			T result;
			try {
				result = task.call();
			}
			catch (Exception ex) {
				// Any exception from the task is caught and null is delivered instead, so done
				// must accept null.
				result = null;
			}
			// A final copy is needed because the lambda below cannot capture the reassigned
			// result.
			final T value = result;
			EdtRunner.runOnUi(() -> done.accept(value), uiContext.getShell());
		});
	}
}

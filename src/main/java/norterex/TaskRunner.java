/*
 * Hands work to executors: a plain runnable goes to the executor given at construction, while a
 * reveal task runs on the executor the task itself supplies, with the request and targets.
 */
package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

final class TaskRunner {
	private final @NotNull Executor executor;

	TaskRunner(@NotNull Executor executor) {
		this.executor = executor;
	}

	void submit(@NotNull Runnable task) {
		executor.execute(task);
	}

	void submit(@NotNull ContentRequest request, @NotNull CommitTargets targets, @NotNull RevealTask task, @NotNull ResultSink sink) {
		task.getExecutor().execute(() -> task.run(request, targets));
	}
}

/*
 * Schedules runnables by handing each one directly to the executor given at construction.
 */
package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

final class TaskScheduler {
	private final @NotNull Executor backend;
	private final boolean sequential;
	private final @NotNull TabHost host;

	TaskScheduler(@NotNull Executor backend, boolean sequential, @NotNull TabHost host) {
		this.backend = backend;
		this.sequential = sequential;
		this.host = host;
	}

	/**
	 * There is no queue here, so the order and threading of tasks follow the backend executor.
	 */
	void schedule(@NotNull Runnable task) {
		backend.execute(task);
	}
}

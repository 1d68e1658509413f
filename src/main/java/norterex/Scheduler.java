/*
 * Runs each submitted task on its own new daemon platform thread, named norterex-repo- plus a
 * counter that starts at 0, so these threads never keep the JVM alive.
 */
package norterex;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

public final class Scheduler {
	private final ExecutorService executor = Executors.newThreadPerTaskExecutor(Thread.ofPlatform().daemon().name("norterex-repo-", 0).factory());

	void execute(@NotNull Runnable task) {
		executor.execute(task);
	}
}

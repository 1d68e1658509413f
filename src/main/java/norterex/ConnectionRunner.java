/*
 * Runs a URL task directly on the calling thread, passing the URL through and letting the task's
 * IO and cancellation exceptions propagate.
 */
package norterex;

import java.io.IOException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

final class ConnectionRunner {
	interface Task {
		void run(@NotNull URL url) throws IOException, CancelledException;
	}

	private ConnectionRunner() {
	}

	static void execute(@NotNull URL url, @NotNull Task task) throws IOException, CancelledException {
		task.run(url);
	}
}

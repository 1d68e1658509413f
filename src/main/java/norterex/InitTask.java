/*
 * Initialises a git repository at the controller's location root, creating the directories first.
 * Afterwards it re-activates the controller if this init kind is still the pending one, then runs
 * the done callback and refreshes the selection.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

final class InitTask implements InitRunner {
	private final RepoController controller;
	private final RepoInitKind kind;
	private final Runnable done;

	InitTask(@NotNull RepoController controller, @NotNull RepoInitKind kind, @NotNull Runnable done, @NotNull RepoController owner) {
		this.controller = controller;
		this.kind = kind;
		this.done = done;
	}

	@Override
	public void run() {
		// loading is cleared in the finally block, so a failed init does not leave it set. The
		// failure then propagates as an UncheckedException, and the code after the try block,
		// including done, does not run.
		controller.loading = true;
		try {
			final Path root = controller.getRepoContext().getLocation().root();
			Files.createDirectories(root);
			Git.run(root, "init", "-q");
		}
		catch (IOException ex) {
			throw new UncheckedException(ex);
		}
		finally {
			controller.loading = false;
		}
		// The controller is cleared and toggled off and on only if its pending init kind still
		// equals this task's kind. Either way, done and the refresh still run.
		if (controller.initType == kind) {
			controller.initType = null;
			controller.setActive(false);
			controller.setActive(true);
		}
		done.run();
		controller.refreshSelection();
	}
}

/*
 * Test helpers that run git in a repository directory, open the app on a repository and pump the
 * SWT event loop until a condition holds. git adds an author identity to every call, so commit and
 * newRepo work without any global git configuration.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

final class RepoTestSupport {
	private RepoTestSupport() {
	}

	@NotNull
	static String git(@NotNull Path dir, @NotNull String... args) throws IOException {
		// The -c pairs go before the caller's arguments because git takes -c options only ahead of
		// the subcommand.
		final List<String> command = new ArrayList<>(List.of("-c", "user.name=Tess", "-c", "user.email=tess@example.org"));
		command.addAll(List.of(args));
		return Git.run(dir, command.toArray(String[]::new));
	}

	static void commit(@NotNull Path repo, @NotNull String file, @NotNull String content, @NotNull String message) throws IOException {
		Files.writeString(repo.resolve(file), content);
		git(repo, "add", file);
		git(repo, "commit", "-q", "-m", message);
	}

	@NotNull
	static Path newRepo(@NotNull Path dir) throws IOException {
		git(dir, "init", "-q", "-b", "main");
		commit(dir, "a.txt", "one\n", "First commit");
		return dir;
	}

	@NotNull
	static TabHost open(@NotNull Path repo) {
		return NorteRex.open(Display.getDefault(), new String[]{repo.toString()});
	}

	static void waitFor(@NotNull BooleanSupplier condition) {
		final Display display = Display.getDefault();
		// The 15 s deadline is checked on each pass, and a timeout fails the test through
		// assertTrue.
		final long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				// When no event is pending, a 20 ms no-op timer makes sure sleep returns, so the
				// condition and the deadline are checked again even if the UI stays idle.
				display.timerExec(20, () -> {});
				display.sleep();
			}
		}
	}

	static void loaded(@NotNull RepoController controller) {
		waitFor(() -> controller.getSnapshot().getLocation() != null);
	}
}

/*
 * Runs git commands in one working directory and returns their standard output decoded as UTF-8.
 * Each call runs git -C root, closes its stdin, and reads stderr on a virtual thread while reading
 * stdout, then waits for the exit code. Failures to start, interruptions and rejected exit codes
 * all surface as DiffException.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class Repository {
	private final @NotNull Path root;

	Repository(@NotNull Path root) {
		this.root = root;
	}

	@NotNull
	Path getRoot() {
		return root;
	}

	/**
	 * Returns the full name of the branch HEAD points to. It returns null on a detached HEAD or
	 * when git fails.
	 */
	@Nullable
	RefName selectedBranch() {
		try {
			final String head = git("symbolic-ref", "-q", "HEAD").trim();
			return head.isEmpty() ? null : RefName.parse(head);
		}
		catch (DiffException ex) {
			return null;
		}
	}

	@NotNull
	String git(@NotNull String... args) throws DiffException {
		return git(List.of(args));
	}

	@NotNull
	String git(@NotNull List<String> args) throws DiffException {
		final List<String> command = new ArrayList<>(List.of("git", "-C", root.toString()));
		command.addAll(args);
		try {
			final Process process = new ProcessBuilder(command).redirectErrorStream(false).start();
			// Closing stdin right away means a command that reads input sees end of input instead
			// of waiting.
			process.getOutputStream().close();
			final byte[][] err = new byte[1][];
			// Reading stderr on its own thread keeps git from blocking on a full stderr pipe while
			// stdout is being read.
			final Thread drain = Thread.ofVirtual().start(() -> {
				try (InputStream errIn = process.getErrorStream()) {
					err[0] = errIn.readAllBytes();
				}
				catch (IOException ex) {
					err[0] = new byte[0];
				}
			});
			final String out;
			try (InputStream in = process.getInputStream()) {
				out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// Joining first guarantees err[0] is set before the exit check reads it.
			drain.join();
			final int exit = process.waitFor();
			// Exit code 1 with empty stderr counts as success, so quiet queries such as
			// symbolic-ref -q on a detached HEAD return empty output. Any other non-zero exit
			// throws with git's trimmed stderr.
			if (exit != 0 && !(exit == 1 && err[0].length == 0)) {
				throw new DiffException("git " + String.join(" ", args) + " failed", new String(err[0], StandardCharsets.UTF_8).trim());
			}
			return out;
		}
		catch (IOException ex) {
			throw new DiffException("git could not be run", ex);
		}
		catch (InterruptedException ex) {
			// The interrupt flag is restored before converting the interruption to DiffException.
			Thread.currentThread().interrupt();
			throw new DiffException("git was interrupted", ex);
		}
	}
}

/*
 * Builds git repositories for UI tests by running the git executable. gitInput is the single path
 * for all calls: it runs git -C dir with fixed author and committer variables, feeds optional
 * stdin, merges stderr into stdout and returns the trimmed output. On a nonzero exit it throws an
 * IOException that includes that output. create uses it to assemble the shared history the graph
 * tests rely on. waitUntil pumps the SWT loop until a condition holds, failing with an
 * AssertionError after 20 s.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Display;

final class TestRepos {
	private TestRepos() {
	}

	static String git(Path dir, String... args) throws IOException, InterruptedException {
		return gitInput(dir, null, args);
	}

	static String gitInput(Path dir, String input, String... args) throws IOException, InterruptedException {
		final List<String> command = new ArrayList<>(List.of("git", "-C", dir.toString()));
		command.addAll(List.of(args));
		// Merging stderr into stdout lets one readAllBytes drain both streams, so neither pipe can
		// fill up and stall git.
		final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().putAll(Map.of("GIT_AUTHOR_NAME", "t", "GIT_AUTHOR_EMAIL", "t@t", "GIT_COMMITTER_NAME", "t", "GIT_COMMITTER_EMAIL", "t@t"));
		final Process process = builder.start();
		if (input != null) {
			process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		}
		// Closing stdin even without input gives git EOF, so a command that reads stdin cannot
		// hang.
		process.getOutputStream().close();
		final String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Output is read fully before waitFor so that a large output cannot block the process
		// before it exits.
		if (process.waitFor() != 0) {
			throw new IOException("git " + String.join(" ", args) + ": " + out);
		}
		return out.trim();
	}

	/** main with 'count' linear commits, a feature branch merged back, an unmerged branch 'side', tags v1/v1-rc1/v1-final on one commit, a stash,
	 * and a local bare remote 'origin' whose main is one commit behind the local main. */
	static Path create(Path dir, int count) throws IOException, InterruptedException {
		final Path repo = Files.createDirectories(dir.resolve("repo"));
		git(repo, "init", "-q", "-b", "main");
		git(repo, "config", "user.email", "t@t");
		git(repo, "config", "user.name", "t");
		final StringBuilder stream = new StringBuilder();
		for (int i = 1; i <= count; i++) {
			final String message = "Commit " + i + "\n";
			final String content = "line " + i + "\n";
			stream.append("commit refs/heads/main\nmark :").append(i).append("\ncommitter t <t@t> ").append(1_700_000_000L + i * 60L).append(" +0000\n")
					.append("data ").append(message.length()).append('\n').append(message);
			// Only the first commit has no parent mark.
			if (i > 1) {
				stream.append("from :").append(i - 1).append('\n');
			}
			stream.append("M 644 inline file").append(i % 7).append(".txt\ndata ").append(content.length()).append('\n').append(content).append('\n');
		}
		gitInput(repo, stream.toString(), "fast-import", "--quiet");
		// fast-import moves the branch but not the index or work tree; the hard reset syncs them
		// so the later checkouts see a clean tree.
		git(repo, "reset", "-q", "--hard");
		// All three tags, two lightweight and one annotated, land on the commit three before the
		// last imported one.
		git(repo, "tag", "v1", "main~3");
		git(repo, "tag", "v1-rc1", "main~3");
		git(repo, "tag", "-a", "-m", "final", "v1-final", "main~3");
		git(repo, "checkout", "-q", "-b", "feature", "main~5");
		Files.writeString(repo.resolve("feature.txt"), "feature\n");
		git(repo, "add", ".");
		git(repo, "commit", "-q", "-m", "Feature work");
		git(repo, "checkout", "-q", "main");
		// --no-ff forces a real merge commit with two parents, even though main could
		// fast-forward.
		git(repo, "merge", "-q", "--no-ff", "-m", "Merge feature", "feature");
		// topic points at the first parent of the merge, which is the last imported commit.
		git(repo, "branch", "topic", "main~1");
		git(repo, "checkout", "-q", "-b", "side", "main~10");
		Files.writeString(repo.resolve("side.txt"), "side\n");
		git(repo, "add", ".");
		git(repo, "commit", "-q", "-m", "Side work");
		git(repo, "checkout", "-q", "main");
		final Path remote = dir.resolve("remote.git");
		// The bare clone is taken before Local only is committed, so origin/main ends one commit
		// behind main.
		git(dir, "clone", "-q", "--bare", repo.toString(), remote.toString());
		git(repo, "remote", "add", "origin", remote.toString());
		git(repo, "fetch", "-q", "origin");
		git(repo, "branch", "-q", "-u", "origin/main", "main");
		Files.writeString(repo.resolve("local.txt"), "ahead\n");
		git(repo, "add", ".");
		git(repo, "commit", "-q", "-m", "Local only");
		// file1.txt is tracked whenever count is at least 1, so this is a tracked change that
		// stash records.
		Files.writeString(repo.resolve("file1.txt"), "stashed\n");
		git(repo, "stash", "-q");
		return repo;
	}

	static void waitUntil(Display display, java.util.function.BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> {
				});
				display.sleep();
			}
		}
	}
}

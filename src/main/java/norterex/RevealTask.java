/*
 * Resolves each target commit in the request's repository with git and reports it to the sink,
 * making one call per commit, in order. The executor is only stored and handed out to callers; run
 * works on the calling thread.
 */
package norterex;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

final class RevealTask {
	private final @NotNull Executor executor;
	private final @NotNull ProjectContext context;
	private final @NotNull CancelToken cancelToken;
	private final @NotNull ResultSink sink;

	RevealTask(@NotNull Executor executor, @NotNull ProjectContext context, @NotNull CancelToken cancelToken, @NotNull ResultSink sink) {
		this.executor = executor;
		this.context = context;
		this.cancelToken = cancelToken;
		this.sink = sink;
	}

	void run(@NotNull ContentRequest request, @NotNull CommitTargets targets) {
		for (CommitId commit : targets.commits()) {
			// Cancellation is checked before each commit, so a cancel during a lookup stops the
			// loop after that commit's result is reported.
			if (cancelToken.isCancelled()) {
				return;
			}
			try {
				// "^{commit}" peels a tag down to its commit, --verify requires a name that
				// resolves to exactly one object, and --quiet keeps git's error text out of the
				// output.
				final String hash = GitCommand.run(request.repo().getRoot(), "rev-parse", "--verify", "--quiet",
						commit.asString() + "^{commit}").strip();
				// The sink gets the full hash git printed, not the input name; a short id or a tag
				// name comes back as the commit's full hash.
				sink.revealed(request.repo(), new CommitId(hash));
			}
			catch (IOException e) {
				// Any IOException from the git call is reported as "not found", and the loop
				// continues with the next commit.
				sink.failed(request.repo(), "Commit " + commit.asString() + " was not found in " + request.repo().name() + ".");
			}
		}
	}

	@NotNull
	Executor getExecutor() {
		return executor;
	}
}

/*
 * Reveals a commit by submitting a commit content request to the task runner. The request is for
 * the repository from sessionSupplier, with the commit as target. A RevealTask handles the work
 * and results go to resultSink.
 */
package norterex;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Reveals a commit in the repository of the current session.
 */
final class RevealDispatcher implements RevealListener {
    @NotNull
    private final Supplier sessionSupplier;
    @NotNull
    private final Executor executor;
    @NotNull
    private final TaskRunner taskRunner;
    @NotNull
    private final ResultSink resultSink;

    RevealDispatcher(@NotNull Supplier sessionSupplier,
                     @NotNull Executor executor,
                     @NotNull TaskRunner taskRunner,
                     @NotNull ResultSink resultSink) {
        this.sessionSupplier = sessionSupplier;
        this.executor = executor;
        this.taskRunner = taskRunner;
        this.resultSink = resultSink;
    }

    @Override
    public void reveal(@NotNull CommitId commitId) {
        // The supplier is read on each call; with no repository shown yet, the reveal is dropped.
        RepoHandle repo = (RepoHandle) sessionSupplier.get();
        if (repo == null) {
            return;
        }
        // Each reveal gets a new RevealTask with the default project context and no cancellation.
        RevealTask task = new RevealTask(executor, ProjectContext.DEFAULT, CancelToken.NONE, resultSink);
        taskRunner.submit(new ContentRequest(repo, ContentKey.COMMIT), CommitTargets.of(commitId), task, resultSink);
    }
}

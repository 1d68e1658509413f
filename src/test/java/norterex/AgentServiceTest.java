/*
 * Drives the agent store as a service. It submits a new Dummy conversation, resumes it with a
 * second prompt, pauses that turn while it runs, and rejects a resume for an unknown id.
 * nextResult subscribes a callback that completes a future with the first result reported for the
 * given repository. Each turn's future is taken before the turn starts.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentServiceTest {

	/** Subscribes to the service and returns the outcome of the next run that finishes. */
	private static CompletableFuture<AgentRunResult> nextResult(AgentStore service, RepoHandle repo) {
		final CompletableFuture<AgentRunResult> result = new CompletableFuture<>();
		service.subscribe(new RunCallback() {
			@Override
			public void onResult(RepoHandle handle, AgentRunResult outcome) {
				// Results for other repositories are ignored; completing an already completed
				// future has no effect, so later results are dropped.
				if (handle.getRoot().equals(repo.getRoot())) {
					result.complete(outcome);
				}
			}

			@Override
			public void onMessage(LiveAgentRun run) {
			}
		});
		return result;
	}

	@Test
	void submitsResumesAndPausesConversations(@TempDir Path dir) throws Exception {
		final RepoHandle repo = AgentRunsTest.createRepository(dir.resolve("repo"));
		// The home property is changed only while the runtime is created, then restored to its
		// earlier value or cleared.
		final String home = System.setProperty("norterex.home", dir.resolve("home").toString());
		final AgentRuntime runtime = AgentRuntime.create(SettingsNode.root());
		if (home == null) {
			System.clearProperty("norterex.home");
		}
		else {
			System.setProperty("norterex.home", home);
		}
		final AgentStore service = new AgentStore(runtime);
		final AgentBackend dummy = runtime.getAgents().findBackend("dummy");

		// Subscribed before submit, so the result cannot arrive before the callback exists.
		final CompletableFuture<AgentRunResult> first = nextResult(service, repo);
		final LiveAgentRun run = service.submit(new AgentRunRequest(repo, dummy, "Hello")).get(30, TimeUnit.SECONDS);
		assertEquals(0, first.get(30, TimeUnit.SECONDS).getExitCode());
		final String id = run.getRecord().getConversationId();
		assertEquals(1, service.loadSessions(repo).size());
		final Path worktree = run.getRecord().getExecutionRootPath();
		// A submitted conversation runs in a worktree inside its own storage directory, registered
		// with git and checked out on its execution branch.
		assertEquals(AgentPaths.resolveAgentDir(repo.getCommonRoot(), id).resolve("worktree"), worktree);
		assertTrue(AgentLauncher.isRegisteredWorktree(RepositoryLocation.of(repo.getRoot()), worktree));
		assertEquals(run.getRecord().getExecutionBranch().getName(), GitCommand.run(worktree, "symbolic-ref", "HEAD").strip());

		final CompletableFuture<AgentRunResult> second = nextResult(service, repo);
		final LiveAgentRun resumed = service.resume(new ResumeRequest(repo, id, "Stop soon")).get(30, TimeUnit.SECONDS);
		assertEquals(id, resumed.getRecord().getConversationId());
		// Polls up to 100 times every 50 ms for at least two output lines, so the pause arrives
		// while the turn is running.
		for (int i = 0; i < 100 && resumed.getRecord().getOutputLines().size() < 2; i++) {
			Thread.sleep(50);
		}
		service.pause(new PauseRequest(id));
		second.get(30, TimeUnit.SECONDS);
		for (int i = 0; i < 100 && resumed.getRecord().getState().isRunning(); i++) {
			Thread.sleep(50);
		}
		assertEquals(RunState.CANCELLED, resumed.getRecord().getState());
		// The paused turn's last run must record a tool call marked FAILED.
		final List<Section> sections = service.loadConversation(repo, id, null, 0).data().runs().getLast().sections();
		assertTrue(sections.stream().anyMatch(s -> s.payload() instanceof ToolCallEvent call && call.status() == ItemStatus.FAILED), sections.toString());
		// Resuming adds a turn to the same conversation rather than a new session.
		assertEquals(1, service.loadSessions(repo).size());

		final ExecutionException unknown = assertThrows(ExecutionException.class,
				() -> service.resume(new ResumeRequest(repo, UUID.randomUUID().toString(), "Again")).get(30, TimeUnit.SECONDS));
		// The unknown id surfaces as an IOException wrapped by the future.
		assertInstanceOf(IOException.class, unknown.getCause());
		assertTrue(service.findLive(id) == null);
	}
}

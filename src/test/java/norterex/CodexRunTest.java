package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import norterex.stub.ModelServiceStub;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class CodexRunTest {
	@TempDir
	Path dir;

	@Test
	void runsATurnAgainstTheModelStandInAndResumesTheThread() throws Exception {
		Path repo = Files.createDirectories(dir.resolve("repo"));
		DetectionOutcome detected = detectInRepository(repo);
		try (ModelServiceStub service = ModelServiceStub.start(0)) {
			CodexConfig config = configure(repo, service, detected);

			List<OutputLine> lines = run(config, repo, "write: hello.txt some text", RunMode.NEW, null);
			assertEquals("some text\n", Files.readString(repo.resolve("hello.txt")));
			AgentResponse first = CodexProvider.INSTANCE.execute(lines);
			assertNotNull(first.getId());
			assertTrue(first.getItems().stream().anyMatch(item -> ((ItemEntry) item).item() instanceof IgnoredItem change
					&& change.kind() == ItemKind.FILE_CHANGE && change.text().contains("some text")));

			AgentResponse second = CodexProvider.INSTANCE.execute(run(config, repo, "and again", RunMode.RESUME, first.getId()));
			assertEquals(first.getId(), second.getId());
			assertEquals("Echo: and again", second.getResult().text());
		}
	}

	@Test
	void steersTheRunningTurnAndInterruptsIt() throws Exception {
		Path repo = Files.createDirectories(dir.resolve("repo"));
		DetectionOutcome detected = detectInRepository(repo);
		try (ModelServiceStub service = ModelServiceStub.start(0)) {
			CodexConfig config = configure(repo, service, detected);
			List<OutputLine> lines = new ArrayList<>();
			SteeringCallback[] steering = new SteeringCallback[1];
			CountDownLatch commandStarted = new CountDownLatch(1);
			OutputListener listener = new OutputListener() {
				@Override
				public synchronized void onLine(OutputLine line) {
					lines.add(line);
					if (line.getText().contains("\"type\":\"commandExecution\"")) {
						commandStarted.countDown();
					}
				}
			};
			Thread steer = new Thread(() -> {
				try {
					commandStarted.await();
					steering[0].steer("and then stop");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			steer.start();
			newSession(config, repo, "run: sleep 3", RunMode.NEW, null).run(listener, CancelToken.NONE, callback -> {
				steering[0] = callback;
				return () -> steering[0] = null;
			});
			AgentResponse steered = CodexProvider.INSTANCE.execute(lines);
			assertTrue(steered.getItems().stream().anyMatch(item -> ((ItemEntry) item).item() instanceof IgnoredItem note
					&& note.kind() == ItemKind.STEERING && "and then stop".equals(note.text())));
			assertEquals("Echo: and then stop", steered.getResult().text());

			CountDownLatch started = new CountDownLatch(1);
			long begin = System.currentTimeMillis();
			newSession(config, repo, "run: sleep 60", RunMode.RESUME, steered.getId()).run(new OutputListener() {
				@Override
				public void onLine(OutputLine line) {
					if (line.getText().contains("\"type\":\"commandExecution\"")) {
						started.countDown();
					}
				}
			}, () -> started.getCount() == 0, SteeringBinder.NO_OP);
			assertTrue(System.currentTimeMillis() - begin < 40_000);
		}
	}

	private static AgentSession newSession(CodexConfig config, Path repo, String prompt, RunMode mode, String threadId) throws Exception {
		LaunchRequest request = new LaunchRequest(config, repo, repo.resolve(".git"), "codex", prompt,
				new CodexSettingsValues(null, null, null, null), new ExecutionScope(null), mode, threadId, "conversation");
		return CodexProvider.INSTANCE.createSession(CodexProvider.INSTANCE, request, new AgentProcessRunner());
	}

	private static List<OutputLine> run(CodexConfig config, Path repo, String prompt, RunMode mode, String threadId) throws Exception {
		LaunchRequest request = new LaunchRequest(config, repo, repo.resolve(".git"), "codex", prompt,
				new CodexSettingsValues(null, null, null, null), new ExecutionScope(null), mode, threadId, "conversation");
		AgentSession session = CodexProvider.INSTANCE.createSession(CodexProvider.INSTANCE, request, new AgentProcessRunner());
		List<OutputLine> lines = new ArrayList<>();
		AgentRunResult result = session.run(new OutputListener() {
			@Override
			public synchronized void onLine(OutputLine line) {
				lines.add(line);
			}
		}, CancelToken.NONE, SteeringBinder.NO_OP);
		assertTrue(result.isSuccessful(), () -> "exit " + result.getExitCode() + ": " + lines);
		return lines;
	}

	private DetectionOutcome detectInRepository(Path repo) throws Exception {
		new ProcessBuilder("git", "init", "-q", repo.toString()).inheritIO().start().waitFor();
		System.setProperty("norterex.home", dir.resolve("home").toString());
		DetectionOutcome detected = CodexDetector.detect();
		assumeTrue(detected.hasSettings(), "the Codex CLI (@openai/codex) is not on PATH");
		return detected;
	}

	private static CodexConfig configure(Path repo, ModelServiceStub service, DetectionOutcome detected) {
		CodexConfig config = (CodexConfig) CodexProvider.INSTANCE.createSession(CodexProvider.INSTANCE, FileLocation.root().resolve("codex"),
				repo.resolve("codex.md"), CodexProvider.INSTANCE.getDefaultConfig(CodexProvider.INSTANCE));
		config.setPath(detected.getPath());
		config.setArguments(service.getCodexArguments() + " " + detected.getArguments());
		return config;
	}
}

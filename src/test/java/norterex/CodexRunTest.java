package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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
		new ProcessBuilder("git", "init", "-q", repo.toString()).inheritIO().start().waitFor();
		System.setProperty("norterex.home", dir.resolve("home").toString());
		DetectionOutcome detected = CodexDetector.detect();
		assumeTrue(detected.hasSettings(), "the Codex CLI (@openai/codex) is not on PATH");
		try (ModelServiceStub service = ModelServiceStub.start(0)) {
			CodexConfig config = (CodexConfig) CodexProvider.INSTANCE.createSession(CodexProvider.INSTANCE, FileLocation.root().resolve("codex"),
					repo.resolve("codex.md"), CodexProvider.INSTANCE.getDefaultConfig(CodexProvider.INSTANCE));
			config.setPath(detected.getPath());
			config.setArguments(service.getCodexArguments() + " " + detected.getArguments());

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
}

/*
 * End-to-end tests that run the installed Codex CLI against ModelServiceStub; the stub's arguments
 * are placed before the detected ones. Both tests skip through assumeTrue when detection finds no
 * CLI. The first drives the SWT agent tab through two prompts in one conversation and then a new
 * conversation. It reselects the first conversation to check that its model option comes back and
 * that its saved runs share one session id. The second runs sessions directly: it steers a running
 * turn from another thread, then interrupts a long command through the cancel token.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import norterex.stub.ModelServiceStub;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;
import static norterex.RepoAgentConsoleTest.find;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class CodexRunTest {
	@TempDir
	Path dir;

	@Test
	void runsACodexConversationFromTheAgentTabResumesItsThreadAndRestoresItsOptions() throws Exception {
		Path repo = Files.createDirectories(dir.resolve("repo"));
		DetectionOutcome detected = detectInRepository(repo);
		// An empty commit gives the fresh repository a HEAD before the window opens.
		TestRepos.git(repo, "commit", "-q", "--allow-empty", "-m", "init");
		try (ModelServiceStub service = ModelServiceStub.start(0)) {
			configure(repo, service, detected).setEnabled(true);
			TabHost host = NorteRex.open(Display.getDefault(), new String[]{repo.toString()});
			try {
				// The model combo is found by the default model the detector reports. Changing it
				// to terra gives the later restore check a value that differs from every default.
				Combo model = find(host.shell, Combo.class, c -> c.getText().equals("gpt-5.6-luna"));
				model.setText("gpt-5.6-terra");
				// Both prompts go to the same conversation, so the second run resumes the first
				// one's thread.
				run(host, service, model, "Say hello");
				run(host, service, model, "and again");
				Event enter = new Event();
				enter.keyCode = SWT.CR;
				enter.doit = true;
				// Pressing Enter on the button starts a new conversation. Setting sol afterwards
				// changes only that conversation's option.
				find(host.shell, ButtonCanvas.class, c -> c.owner.label.equals("New Codex Conversation")).notifyListeners(SWT.KeyDown, enter);
				model.setText("gpt-5.6-sol");
				Table sessions = find(host.shell, Table.class, t -> t.getColumnCount() == 1);
				// Selecting row 1 returns to the first conversation, whose stored model must
				// replace sol in the combo.
				sessions.select(1);
				sessions.notifyListeners(SWT.Selection, new Event());
				assertEquals("gpt-5.6-terra", model.getText());
				assertTrue(find(host.shell, StyledText.class, t -> "output".equals(t.getData("name"))).getText().contains("Echo: and again"));
			}
			finally {
				host.shell.dispose();
			}
			// After the window closes, the first storage directory under the agent root must hold
			// two runs with the same session id. This proves the second run resumed the first
			// thread.
			try (var dirs = Files.list(AgentPaths.resolveAgentRoot(repo.resolve(".git")))) {
				List<RunRecord> runs = AgentSessionStore.loadSession(AgentPaths.openStorageFromPath(dirs.findFirst().orElseThrow()),
						AgentRegistry.defaults()).getRuns();
				assertEquals(2, runs.size());
				assertNotNull(runs.getFirst().getSessionId());
				assertEquals(runs.getFirst().getSessionId(), runs.getLast().getSessionId());
			}
		}
	}

	private static void run(TabHost host, ModelServiceStub service, Combo model, String prompt) {
		// Counts the prompts the stub already has, so the wait can tell when this prompt has
		// arrived.
		int asked = service.getPrompts().size();
		find(host.shell, StyledText.class, t -> "prompt".equals(t.getData("name"))).setText(prompt);
		find(host.shell, Button.class, b -> b.getText().equals("Run")).notifyListeners(SWT.Selection, new Event());
		// Waits until the stub has seen the prompt, the model combo is enabled again and the top
		// conversation row reads "[Completed]".
		TestRepos.waitUntil(host.shell.getDisplay(), () -> service.getPrompts().size() > asked && model.isEnabled()
				&& find(host.shell, Table.class, t -> t.getColumnCount() == 1).getItem(0).getText().startsWith("[Completed]"));
	}

	@Test
	void steersTheRunningTurnAndInterruptsIt() throws Exception {
		Path repo = Files.createDirectories(dir.resolve("repo"));
		DetectionOutcome detected = detectInRepository(repo);
		try (ModelServiceStub service = ModelServiceStub.start(0)) {
			CodexConfig config = configure(repo, service, detected);
			List<OutputLine> lines = new ArrayList<>();
			// A one-slot array lets the binder lambda pass the steering callback to the steering
			// thread. The runnable the binder returns clears the slot again.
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
			// Steers only once a command is running, so the text is sent while the turn is still
			// open.
			Thread steer = new Thread(() -> {
				try {
					commandStarted.await();
					steering[0].steer("and then stop");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			steer.start();
			// run returns when the turn ends, and all collected lines are then interpreted as one
			// response.
			newSession(config, repo, "run: sleep 3", RunMode.NEW, null).run(listener, CancelToken.NONE, callback -> {
				steering[0] = callback;
				return () -> steering[0] = null;
			});
			AgentResponse steered = CodexProvider.INSTANCE.interpret(lines);
			// The steering text must show up as an ignored STEERING item, and the stub's final
			// answer must echo it.
			assertEquals(Set.of("and then stop"), steered.getItems().stream().map(item -> ((ItemEntry) item).item())
					.filter(item -> item instanceof IgnoredItem note && note.kind() == ItemKind.STEERING).map(item -> ((IgnoredItem) item).text()).collect(Collectors.toSet()));
			assertEquals("Echo: and then stop", steered.getResult().text());

			CountDownLatch started = new CountDownLatch(1);
			long begin = System.currentTimeMillis();
			// Resumes the steered thread. The cancel token reports cancelled once a command has
			// started, so the 60-second command must end within the 40-second bound checked below.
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

	/**
	 * Every per-run setting is null here, so the config's defaults apply.
	 */
	private static AgentSession newSession(CodexConfig config, Path repo, String prompt, RunMode mode, String threadId) throws Exception {
		LaunchRequest request = new LaunchRequest(config, repo, repo.resolve(".git"), "codex", prompt,
				new CodexSettingsValues(null, null, null, null), new ExecutionScope(null), mode, threadId, "conversation");
		return CodexProvider.INSTANCE.createSession(CodexProvider.INSTANCE, request, new AgentProcessRunner());
	}

	/**
	 * Initialises the repository and moves norterex.home into the temporary directory. The test is
	 * skipped when no Codex CLI is found.
	 */
	private DetectionOutcome detectInRepository(Path repo) throws Exception {
		new ProcessBuilder("git", "init", "-q", repo.toString()).inheritIO().start().waitFor();
		System.setProperty("norterex.home", dir.resolve("home").toString());
		DetectionOutcome detected = CodexDetector.detect();
		assumeTrue(detected.hasSettings(), "the Codex CLI (@openai/codex) is not on PATH");
		return detected;
	}

	/**
	 * Uses the agents/codex settings node, the node the preferences dialog stores to in
	 * CodexSettingsPageTest.
	 */
	private static CodexConfig configure(Path repo, ModelServiceStub service, DetectionOutcome detected) {
		CodexConfig config = (CodexConfig) CodexProvider.INSTANCE.createSession(CodexProvider.INSTANCE, SettingsNode.root().resolve("agents").resolve("codex"),
				repo.resolve("codex.md"), CodexProvider.INSTANCE.getDefaultConfig(CodexProvider.INSTANCE));
		config.setPath(detected.getPath());
		config.setArguments(service.getCodexArguments() + " " + detected.getArguments());
		return config;
	}
}

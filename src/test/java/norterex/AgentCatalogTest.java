/*
 * Tests the agent catalog and the Dummy backend against one runtime, built once the way the
 * program starts. Before it is built, the dummy agent is switched on and the home property points
 * at a temporary directory. The static setup keeps the Dummy backend and its configured start
 * arguments, so each test can add its own arguments to that base string without piling them up.
 * Sessions are built through the run factory on a new git repository and run to completion. Their
 * collected output lines then go through the backend's interpreter to check the parsed response.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentCatalogTest {
	@TempDir
	static Path home;

	private static AgentRuntime runtime;
	private static AgentBackend dummy;
	private static String dummyArguments;
	/**
	 * Whatever the home property held before setup, or null if it was unset, so restoreHome can
	 * put it back.
	 */
	private static String previousHome;

	@BeforeAll
	static void startLikeTheProgram() {
		// Both properties are set before AgentRuntime.create, because the catalog and its configs
		// come from the runtime built there.
		System.setProperty("debug.dummyAiAgent", "true");
		previousHome = System.setProperty("norterex.home", home.toString());
		runtime = AgentRuntime.create(SettingsNode.root());
		// The padded, capitalised name is used on purpose, and the first test asserts that it
		// still resolves to the DummyAiAgent singleton.
		dummy = runtime.getAgents().findBackend(" Dummy ");
		// Kept once so dummySession can rebuild the arguments from this base each time, instead of
		// appending to whatever an earlier test left.
		dummyArguments = ((AgentConfig) runtime.getConfigManager().getConfig(dummy)).getStartArguments();
	}

	@AfterAll
	static void restoreHome() {
		// setProperty returns null when the key had no value, and setting a null value throws, so
		// that case must clear the property instead.
		if (previousHome != null) {
			System.setProperty("norterex.home", previousHome);
		} else {
			System.clearProperty("norterex.home");
		}
	}

	@Test
	void catalogHoldsCodexClaudeAndTheDummyAgent() {
		AgentCatalog agents = runtime.getAgents();
		assertEquals(List.of("codex", "claude", "dummy"), agents.getBackends().stream().map(AgentBackend::getProviderId).toList());
		assertSame(DummyAiAgent.INSTANCE, dummy);
		assertNull(agents.findBackend("gemini"));
		assertEquals("Dummy AI", agents.getDisplayName(dummy));
		AgentProviderConfig config = runtime.getConfigManager().getConfig(dummy);
		// The config manager returns the same object on repeated calls, which is why dummySession
		// can change it and the session sees the change.
		assertSame(config, runtime.getConfigManager().getConfig(dummy));
		assertTrue(config.isPending());
	}

	@Test
	void dummyAgentAnswersThePromptOnARepository(@TempDir Path dir) throws Exception {
		Path repo = gitRepository(dir);
		List<OutputLine> lines = new ArrayList<>();
		AgentRunResult result = dummySession(repo, "${repositoryRootPath}").run(collect(lines), CancelToken.NONE, SteeringBinder.NO_OP);

		assertTrue(result.isSuccessful());
		AgentOutputInterpreter interpreter = runtime.getAgents().create(dummy);
		AgentResponse response = interpreter.finishRunningItems(interpreter.interpret(lines), RunState.COMPLETED);
		assertFalse(response.isError());
		assertNotNull(response.getId());
		// Index 1 is the second parsed item, expected to be the tool call whose output echoes the
		// two-line prompt.
		ItemEntry command = (ItemEntry) response.getItems().get(1);
		assertEquals("Fix the build\nplease\n", ((ToolCallItem) command.item()).output());
		assertEquals(ItemStatus.COMPLETED, ((ToolCallItem) command.item()).status());
		// The repository is compared by its real path, so a temporary directory reached through a
		// symbolic link still matches.
		assertEquals("Dummy AI read 2 prompt line(s) in " + repo.toRealPath() + ".", response.getResult().getText());
	}

	@Test
	void argumentsExpandFromTheRequestAndTheConfiguration(@TempDir Path dir) throws Exception {
		Path repo = gitRepository(dir);
		AgentSession session = dummySession(repo, "${repositoryRootPath} ${model} ${reasoningEffort}");
		List<String> command = session.getCommandLine();
		// Only the last three arguments are checked; the passed settings give no model, so
		// "${model}" becomes "dummy-model", while "high" is the reasoning effort from
		// dummySession's settings.
		assertEquals(List.of(repo.toString(), "dummy-model", "high"), command.subList(command.size() - 3, command.size()));
		// A start argument that names the agent configuration directory makes session building
		// throw IOException.
		assertThrows(IOException.class, () -> dummySession(repo, "--home ${agentConfigDir}"));
	}

	@NotNull
	private static AgentSession dummySession(@NotNull Path repo, @NotNull String extraArguments) throws Exception {
		AgentConfig config = (AgentConfig) runtime.getConfigManager().getConfig(dummy);
		// Assigns rather than appends, so each call yields the base arguments plus exactly this
		// call's extras.
		config.setStartArguments(dummyArguments + " " + extraArguments);
		return AgentRunFactory.buildSession(config, runtime.getAgents(), runtime.getProcessRunner(), repo, repo.resolve(".git"),
				"Fix the build\nplease\n", new CodexSettingsValues(null, "high", null, null), new ExecutionScope(null), RunMode.NEW, null, null);
	}

	@NotNull
	private static Path gitRepository(@NotNull Path dir) throws IOException, InterruptedException {
		Path repo = Files.createDirectories(dir.resolve("repo"));
		// inheritIO sends git's messages to the test output; a non-zero exit fails the test before
		// any session is built.
		Process git = new ProcessBuilder("git", "init", "-q", repo.toString()).inheritIO().start();
		assertEquals(0, git.waitFor());
		return repo;
	}

	@NotNull
	private static OutputListener collect(@NotNull List<OutputLine> lines) {
		return new OutputListener() {
			@Override
			public void onLine(@NotNull OutputLine line) {
				// Locks the list because onLine may be called from a thread other than the test
				// thread.
				synchronized (lines) {
					lines.add(line);
				}
			}
		};
	}
}

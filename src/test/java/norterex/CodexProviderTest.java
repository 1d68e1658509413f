/*
 * Tests CodexProvider's argument checks and how createSession turns a CodexConfig into a command
 * line. validateConfig must refuse every argument that sets approval, sandbox, permission or
 * profile options, while other -c overrides pass. The built command must get the sandbox mode's
 * own -c overrides just before app-server. The optional service tier and context window must be
 * expanded only when a value is given. Each test builds a fresh config through the helpers below,
 * which point norterex.home into the temporary directory.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class CodexProviderTest {
	/**
	 * Uses all four supported placeholders. The tests below expect the -c pairs for serviceTier
	 * and contextWindow to vanish when those values are unset.
	 */
	private static final String TEMPLATE = "-c model=${model} -c model_reasoning_effort=${reasoningEffort} -c service_tier=${serviceTier} "
			+ "-c model_context_window=${contextWindow} app-server --stdio";

	@TempDir
	Path dir;

	@Test
	void refusesSandboxAndApprovalOverridesInTheArguments() throws Exception {
		// A custom model provider override is accepted; only the sandbox and approval keys in the
		// loop are refused.
		CodexProvider.validateConfig("-c model_provider=stub -c 'model_providers.stub={name=\"stub\"}' " + TEMPLATE);
		for (String arguments : List.of("-c approval_policy=never", "--config approvals_reviewer=user", "--config=sandbox_mode=x",
				"-c 'permissions.x={}'", "-c default_permissions=y", "-s workspace-write", "--sandbox=read-only", "-a never",
				"--ask-for-approval=never", "--full-auto", "--yolo", "--dangerously-bypass-approvals-and-sandbox",
				"--profile=danger-full-access")) {
			assertThrows(IOException.class, () -> CodexProvider.validateConfig(arguments), arguments);
		}
		// An option with no value is a ParseException, unlike the IOException used for a refused
		// setting.
		assertThrows(ParseException.class, () -> CodexProvider.validateConfig("app-server -c"));
	}

	@Test
	void insertsTheOverridesOfTheSandboxModeBeforeAppServer() throws Exception {
		CodexConfig config = config();
		config.setSandboxMode(SandboxMode.NO_SANDBOX);
		// With all settings null, the config's defaults fill model and effort. The unset tier and
		// window drop their whole "-c key=value" pair.
		assertEquals(List.of("/bin/codex", "-c", "model=gpt-5.6-luna", "-c", "model_reasoning_effort=xhigh", "-c", "approval_policy='on-request'",
				"-c", "approvals_reviewer='auto_review'", "app-server", "--stdio"), commandLine(config, dir.resolve(".git")));

		config.setSandboxMode(SandboxMode.WRITE_RESTRICTED_NO_NETWORK);
		// This git directory path contains an apostrophe, so the permissions value below must
		// quote it with double quotes.
		List<String> restricted = commandLine(config, dir.resolve("it's").resolve(".git"));
		// subList(5, 14) skips the executable and the two model pairs at indices 0 to 4. It ends
		// with the -c whose value is at index 14.
		assertEquals(List.of("-c", "features.request_permissions_tool=true", "-c", "approval_policy='on-request'", "-c", "approvals_reviewer='user'",
				"-c", "default_permissions='norterex-repository'", "-c"), restricted.subList(5, 14));
		assertEquals("permissions.norterex-repository={extends=':workspace',filesystem={':workspace_roots'={'.'='write'},\""
				+ dir.resolve("it's/.git") + "\"='write'},network={enabled=false}}", restricted.get(14));
		assertEquals(List.of("app-server", "--stdio"), restricted.subList(15, 17));

		config.setSandboxMode(SandboxMode.WRITE_RESTRICTED);
		// A plain path is single-quoted, and WRITE_RESTRICTED differs from the no-network mode
		// only by network={enabled=true}.
		assertTrue(commandLine(config, dir.resolve(".git")).get(14).endsWith("'" + dir.resolve(".git") + "'='write'},network={enabled=true}}"));
		// A restricted mode fails with no git directory, and also when runInWorktree is off.
		assertThrows(IOException.class, () -> commandLine(config, null));
		config.setRunInWorktree(false);
		assertThrows(IOException.class, () -> commandLine(config, dir.resolve(".git")));
	}

	@Test
	void expandsTierAndWindowOnlyWhenSet() throws Exception {
		CodexConfig config = config();
		config.setSandboxMode(SandboxMode.NO_SANDBOX);
		// Indices 1 to 8 are the four -c pairs that follow the executable, with every placeholder
		// filled from the settings.
		List<String> command = createSession(config, new CodexSettingsValues("gpt-5.6-sol", "low", "flex", 128000), RunMode.NEW, null, dir).getCommandLine();
		assertEquals(List.of("-c", "model=gpt-5.6-sol", "-c", "model_reasoning_effort=low", "-c", "service_tier=flex", "-c", "model_context_window=128000"),
				command.subList(1, 9));

		config.setArguments("-c model=${model} --window=${contextWindow} app-server");
		// With this template both calls must fail: first with every value unset, then on RESUME
		// even though the window is set.
		assertThrows(IOException.class, () -> createSession(config, new CodexSettingsValues(null, null, null, null), RunMode.NEW, null, dir));
		assertThrows(IOException.class, () -> createSession(config, new CodexSettingsValues(null, null, null, 1), RunMode.RESUME, null, dir));
		// A lone serviceTier placeholder is expanded when a tier is given, here the literal
		// "default".
		config.setArguments("-c tier=${serviceTier} app-server");
		assertTrue(createSession(config, new CodexSettingsValues(null, null, "default", null), RunMode.NEW, null, dir)
				.getCommandLine().contains("tier=default"));
	}

	/**
	 * Points norterex.home at the temporary directory before the config is created, then fixes the
	 * executable and template so command lines are predictable.
	 */
	private CodexConfig config() {
		System.setProperty("norterex.home", dir.resolve("home").toString());
		CodexConfig config = (CodexConfig) CodexProvider.INSTANCE.createSession(CodexProvider.INSTANCE, SettingsNode.root().resolve("codex"),
				dir.resolve("codex.md"), CodexProvider.INSTANCE.getDefaultConfig(CodexProvider.INSTANCE));
		config.setPath(Path.of("/bin/codex"));
		config.setArguments(TEMPLATE);
		return config;
	}

	private List<String> commandLine(CodexConfig config, Path gitDir) throws Exception {
		return createSession(config, new CodexSettingsValues(null, null, null, null), RunMode.NEW, null, gitDir).getCommandLine();
	}

	/**
	 * Builds a LaunchRequest rooted at the temporary directory with the given settings, mode and
	 * thread id. The provider then builds the session, whose command line the tests read.
	 */
	private AgentSession createSession(CodexConfig config, CodexSettingsValues settings, RunMode mode, String threadId, Path gitDir) throws Exception {
		LaunchRequest request = new LaunchRequest(config, dir, gitDir, "codex", "prompt", settings, new ExecutionScope(null), mode, threadId, "c1");
		return CodexProvider.INSTANCE.createSession(CodexProvider.INSTANCE, request, new AgentProcessRunner());
	}
}

/*
 * Tests the Codex settings in SWT: the page reached from the main window's menu, validation and
 * storage on the settings page, auto-detection with its confirmation dialog, and the per-run
 * options controls. Widgets are found by walking the control tree with all(), so indices such as
 * texts.get(0) for the executable and texts.get(1) for the arguments depend on the order the page
 * creates its controls. Each test stores its shell so close() can dispose it. norterex.home points
 * into the temporary directory so that stored settings stay within the test.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class CodexSettingsPageTest {
	@TempDir
	Path dir;
	private final Display display = Display.getDefault();
	private Shell shell;

	@AfterEach
	void close() {
		if (shell != null) {
			shell.dispose();
		}
	}

	@Test
	void theMainWindowOpensThePreferencesWithTheCodexPage() throws Exception {
		Path repository = java.nio.file.Files.createDirectories(dir.resolve("repo"));
		System.setProperty("norterex.home", dir.resolve("home").toString());
		TabHost host = NorteRex.open(display, new String[]{repository.toString()});
		shell = host.shell;
		// Searches every top-level menu for the Preferences item by its label, mnemonic included.
		MenuItem preferences = Arrays.stream(host.menuBar.getItems()).flatMap(item -> Arrays.stream(item.getMenu().getItems()))
				.filter(item -> "&Preferences...".equals(item.getText())).findFirst().orElseThrow();
		// The dialog is looked up among the display's shells straight after, so it must open
		// without blocking this call.
		preferences.notifyListeners(SWT.Selection, null);
		Shell dialog = Arrays.stream(display.getShells()).filter(candidate -> "Preferences".equals(candidate.getText())).findFirst().orElseThrow();
		TabItem codex = Arrays.stream(all(dialog, TabFolder.class).getFirst().getItems()).filter(item -> "Codex".equals(item.getText())).findFirst().orElseThrow();
		List<Text> texts = all(codex.getControl(), Text.class);
		all(codex.getControl(), Button.class).getFirst().setSelection(true);
		texts.get(0).setText("codex");
		texts.get(1).setText("-c model=${model} app-server --stdio");
		// Pressing OK must store the values and close the dialog. The values are then read back
		// from the agents/codex settings node.
		all(dialog, Button.class).stream().filter(button -> "OK".equals(button.getText())).findFirst().orElseThrow().notifyListeners(SWT.Selection, null);
		assertTrue(dialog.isDisposed());
		SettingsNode stored = SettingsNode.root().resolve("agents").resolve("codex");
		assertEquals("codex", stored.get("executable"));
		assertEquals("-c model=${model} app-server --stdio", stored.get("arguments"));
	}

	@Test
	void storesValidSettingsAndRefusesSandboxOverrides() throws Exception {
		CodexConfig config = config();
		AgentSettingsPage page = open(config);
		List<Text> texts = all(shell, Text.class);
		List<Combo> combos = all(shell, Combo.class);
		texts.get(0).setText(dir.resolve("codex").toString());
		// This executable path does not exist, so the missing-binary error must come before the
		// sandbox-argument error.
		texts.get(1).setText("-c approval_policy=never app-server");
		assertEquals("sgAiCodexCliMissingBinary", assertThrows(ValidationException.class, page::validate).getId());

		// A bare command name passes the executable check, so the approval override is now the
		// first error.
		texts.get(0).setText("codex");
		ValidationException refused = assertThrows(ValidationException.class, page::validate);
		assertEquals("sgAiCodexCliSandboxingArguments", refused.getId());
		texts.get(1).setText("-c model=${model} -c x=${unknown} app-server");
		assertEquals("sgAiCodexCliUnsupportedVariable", assertThrows(ValidationException.class, page::validate).getId());

		// Only known placeholders remain, so the validate call below must succeed and write every
		// field into config.
		texts.get(1).setText("-c model=${model} -c model_context_window=${contextWindow} app-server --stdio");
		combos.get(0).setText("gpt-5.6-sol");
		combos.get(1).setText("high");
		combos.get(2).setText("flex");
		// The window text has grouping commas and must be read as 1,050,000.
		combos.get(3).setText("1,050,000");
		// Combo 4 is the sandbox mode, selected by enum ordinal, so its items must follow
		// SandboxMode's declaration order.
		combos.get(4).select(SandboxMode.WRITE_RESTRICTED.ordinal());
		page.validate();
		assertEquals(Path.of("codex"), config.getExecutable());
		assertEquals("gpt-5.6-sol", config.getModel());
		assertEquals("high", config.getReasoningEffort());
		assertEquals("flex", config.getServiceTier());
		assertEquals(1_050_000, config.getContextWindow());
		assertEquals(SandboxMode.WRITE_RESTRICTED, config.getSandboxMode());
		// A fresh config over the same settings node reads back the stored template, showing that
		// validate persisted it.
		assertEquals(config.getArguments(), config().getCommandTemplate());
		// Per-run options for another fresh config must start from the values just stored.
		AgentRunOptions options = CodexProvider.INSTANCE.createRunOptions(CodexProvider.INSTANCE, config(), () -> {
		});
		options.createControls(shell);
		assertEquals(new CodexSettingsValues("gpt-5.6-sol", "high", "flex", 1_050_000), options.getValues());
	}

	@Test
	void autoDetectFillsThePageAfterConfirmation() throws Exception {
		DetectionOutcome detected = CodexDetector.detect();
		assumeTrue(detected.hasSettings(), "the Codex CLI (@openai/codex) is not on PATH");
		open(config());
		Button autoDetect = all(shell, Button.class).stream().filter(button -> "Auto-Detect".equals(button.getText())).findFirst().orElseThrow();
		// The confirmation dialog exists only after auto-detect opens it. A timer therefore checks
		// every 100 ms and presses Apply once the "Codex Auto-Detect" shell is there. The one-slot
		// array lets the runnable schedule itself again.
		Runnable[] confirm = new Runnable[1];
		confirm[0] = () -> {
			Shell prompt = prompt();
			if (prompt == null) {
				display.timerExec(100, confirm[0]);
			} else {
				all(prompt, Button.class).stream().filter(button -> "Apply".equals(button.getText())).findFirst().orElseThrow()
						.notifyListeners(SWT.Selection, null);
			}
		};
		display.timerExec(100, confirm[0]);
		autoDetect.notifyListeners(SWT.Selection, null);
		List<Text> texts = all(shell, Text.class);
		// The fields may be filled after the click returns, so events are pumped until the
		// executable text is set.
		pumpUntil(() -> !texts.get(0).getText().isEmpty());
		assertEquals(detected.getPath().toString(), texts.get(0).getText());
		assertEquals(detected.getArguments(), texts.get(1).getText());
		assertEquals("gpt-5.6-luna", all(shell, Combo.class).get(0).getText());
	}

	@Test
	void perRunOptionsReadDefaultsAsUnset() {
		CodexConfig config = config();
		shell = new Shell(display);
		AgentRunOptions options = CodexProvider.INSTANCE.createRunOptions(CodexProvider.INSTANCE, config, () -> {
		});
		options.createControls(shell);
		options.layoutControls(new FormLayout(shell));
		// A fresh config gives the default model and effort, while tier and window come back null
		// because they are unset.
		assertEquals(new CodexSettingsValues("gpt-5.6-luna", "xhigh", null, null), options.getValues());
		options.setValues(new CodexSettingsValues("gpt-5.6-terra", "low", "priority", 128_000));
		assertEquals(new CodexSettingsValues("gpt-5.6-terra", "low", "priority", 128_000), options.getValues());
		List<Combo> combos = all(shell, Combo.class);
		// The tier combo lists "<default>" first. Choosing it, on this combo or on the window
		// combo, maps the value back to null.
		assertEquals(List.of("<default>", "auto", "flex", "priority"), List.of(combos.get(2).getItems()));
		combos.get(2).setText("<default>");
		combos.get(3).setText("<default>");
		assertEquals(new CodexSettingsValues("gpt-5.6-terra", "low", null, null), options.getValues());
	}

	private CodexConfig config() {
		System.setProperty("norterex.home", dir.resolve("home").toString());
		return (CodexConfig) CodexProvider.INSTANCE.createSession(CodexProvider.INSTANCE, SettingsNode.root().resolve("codex"),
				dir.resolve("codex.md"), CodexProvider.INSTANCE.getDefaultConfig(CodexProvider.INSTANCE));
	}

	private AgentSettingsPage open(CodexConfig config) {
		config.setEnabled(true);
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		AgentSettingsPage page = CodexProvider.INSTANCE.createSettingsPage(CodexProvider.INSTANCE, config, Executors.newSingleThreadExecutor(), new Context(shell));
		Composite composite = new Composite(shell, SWT.NONE);
		page.createControls(composite);
		page.layoutControls(ColumnBinder.forComposite(composite), composite);
		page.bindControls(ButtonStyle.create());
		shell.open();
		return page;
	}

	/**
	 * Returns the open auto-detect dialog, or null while it is not shown yet.
	 */
	private Shell prompt() {
		for (Shell candidate : display.getShells()) {
			if (!candidate.isDisposed() && "Codex Auto-Detect".equals(candidate.getText())) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Runs the event loop until the condition holds, failing after 20 seconds. When no event is
	 * pending, a no-op timer of 50 ms makes sure sleep wakes up to check again.
	 */
	private void pumpUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> {
				});
				display.sleep();
			}
		}
	}

	/**
	 * Collects root and its descendants of the given type depth-first, each parent before its
	 * children, so results follow the order of getChildren.
	 */
	private static <T extends Control> List<T> all(Control root, Class<T> type) {
		List<T> result = new ArrayList<>();
		if (type.isInstance(root)) {
			result.add(type.cast(root));
		}
		if (root instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				result.addAll(all(child, type));
			}
		}
		return result;
	}
}

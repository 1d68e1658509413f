/*
 * Tests dictation into the agent prompt through the Mic button. open sets system properties for a
 * microphone WAV file and a transcriber command, opens the app on an empty git repository, and
 * starts a timer that records and closes every dialog whose shell data is a String id. dictate
 * presses and releases Mic and returns the prompt. The tests then spin the event loop until the
 * prompt or the dialog list changes. close clears the properties again so that a later test cannot
 * inherit them.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpeechInputTest {
	/**
	 * The path is resolved against the working directory when the class loads, so tests must run
	 * from the project root.
	 */
	private static final String TRANSCRIBER = Path.of("stubs/norterex/standin/pocketsphinx-transcribe").toAbsolutePath().toString();
	@TempDir
	Path temp;
	private Display display;
	private TabHost host;
	private final List<String> dialogs = new ArrayList<>();

	@AfterEach
	void close() {
		host.shell.dispose();
		// Every test calls open, so host is set by the time this runs.
		System.clearProperty("norterex.microphone.wav");
		System.clearProperty(SpeechTranscriber.COMMAND_KEY);
	}

	@Test
	void dictatesThePrompt() throws Exception {
		final Path speech = temp.resolve("speech.wav");
		// Needs espeak-ng on the PATH; run fails the test on a nonzero exit.
		run(temp, "espeak-ng", "-v", "en-us+m3", "-s", "120", "-w", speech.toString(), "hello world");
		open(speech, TRANSCRIBER);
		final StyledText prompt = dictate();
		// The 30 s allow for synthesis and transcription of real audio.
		spinUntil(() -> !prompt.getText().isEmpty(), 30_000);
		assertEquals("hello world", prompt.getText());
		assertTrue(dialogs.isEmpty(), dialogs.toString());
	}

	@Test
	void reportsAMissingMicrophone() throws Exception {
		// With a null microphone no WAV property is set, and pressing Mic must only raise the
		// error dialog, leaving the prompt empty.
		open(null, TRANSCRIBER);
		final StyledText prompt = dictate();
		spinUntil(() -> !dialogs.isEmpty(), 10_000);
		assertEquals(List.of("sgAgentCliSpeechError"), dialogs);
		assertEquals("", prompt.getText());
	}

	@Test
	void disablesTheMicWithoutTranscriber() throws Exception {
		// A null transcriber leaves the command property unset, so the button is disabled and its
		// tooltip must name the property key.
		open(temp.resolve("none.wav"), null);
		final Button mic = find(Button.class, b -> b.getText().equals("Mic"));
		assertFalse(mic.isEnabled());
		assertTrue(mic.getToolTipText().contains(SpeechTranscriber.COMMAND_KEY), mic.getToolTipText());
	}

	@Test
	void reportsAnEmptyTranscript() throws Exception {
		final Path speech = temp.resolve("speech.wav");
		run(temp, "espeak-ng", "-w", speech.toString(), "hello");
		// /bin/true exits successfully and prints nothing, which gives an empty transcript.
		open(speech, "/bin/true");
		final StyledText prompt = dictate();
		spinUntil(() -> !dialogs.isEmpty(), 10_000);
		assertEquals(List.of("sgAgentCliSpeechEmpty"), dialogs);
		assertEquals("", prompt.getText());
	}

	private void open(Path microphone, String transcriber) throws Exception {
		final Path repo = Files.createDirectories(temp.resolve("repo"));
		TestRepos.git(repo, "init", "-q");
		if (microphone != null) {
			System.setProperty("norterex.microphone.wav", microphone.toString());
		}
		if (transcriber != null) {
			System.setProperty(SpeechTranscriber.COMMAND_KEY, transcriber);
		}
		System.setProperty("norterex.home", temp.resolve("home").toString());
		display = Display.getDefault();
		host = NorteRex.open(display, new String[]{repo.toString()});
		// The poller reschedules itself every 100 ms until the main shell is disposed, so it stops
		// after close.
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof String id && !shell.isDisposed()) {
						dialogs.add(id);
						shell.close();
					}
				}
				if (!host.shell.isDisposed()) {
					display.timerExec(100, this);
				}
			}
		});
	}

	private StyledText dictate() {
		final Button mic = find(Button.class, b -> b.getText().equals("Mic"));
		assertTrue(mic.isEnabled(), mic.getToolTipText());
		final Event down = new Event();
		down.button = 1;
		mic.notifyListeners(SWT.MouseDown, down);
		// Releasing before the press is handled would skip the recording. The wait ends once the
		// tooltip turns to "Release…" or once an error dialog has already shown.
		spinUntil(() -> mic.getToolTipText().startsWith("Release") || !dialogs.isEmpty(), 10_000);
		final Event up = new Event();
		up.button = 1;
		mic.notifyListeners(SWT.MouseUp, up);
		return find(StyledText.class, t -> "prompt".equals(t.getData("name")));
	}

	private void spinUntil(BooleanSupplier condition, long timeoutMs) {
		final long end = System.currentTimeMillis() + timeoutMs;
		// Unlike the other wait helpers this one returns quietly on timeout; the caller's
		// assertions report the failure.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> {
				});
				display.sleep();
			}
		}
	}

	private <T extends Control> T find(Class<T> type, Predicate<T> predicate) {
		return RepoAgentConsoleTest.find(host.shell, type, predicate);
	}

	private static void run(Path dir, String... command) throws IOException, InterruptedException {
		// inheritIO sends the tool's output to the test log.
		assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor());
	}
}

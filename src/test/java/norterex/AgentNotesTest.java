/*
 * Drives the full SWT window on a test repository to check that a Dummy agent turn writes git
 * notes, and that those notes travel with a clone. runDummy opens the program, lets the caller
 * hook into the opened host, and starts a new Dummy conversation. It then submits a prompt, waits
 * until the session table shows the turn completed, and disposes the shell. Controls are found by
 * predicates over their label, column header or "name" data, and clicks are imitated with raw
 * mouse events.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentNotesTest {
	@TempDir
	Path dir;
	private final Display display = Display.getDefault();

	@Test
	void theRepositoryWindowHearsOfTheNotesAnAgentRunWrites() throws Exception {
		final AtomicInteger noteChanges = new AtomicInteger();
		// The listener is added after the window opens but before the turn runs, so notes written
		// by the run are counted.
		runDummy(TestRepos.create(dir, 12), host -> host.repoTab.appContext.getServices().getNoteStore().addListener(noteChanges::incrementAndGet));
		assertTrue(noteChanges.get() > 0);
	}

	@Test
	void aCloneListsAndResumesTheConversationItsNotesRecord() throws Exception {
		final Path origin = TestRepos.create(dir, 12);
		runDummy(origin, host -> {
		});
		final Path copy = dir.resolve("copy");
		TestRepos.git(dir, "clone", "-q", origin.toString(), copy.toString());
		// A plain clone does not bring notes refs along, so they are fetched explicitly into the
		// same refs/notes namespace.
		TestRepos.git(copy, "fetch", "-q", "origin", "refs/notes/*:refs/notes/*");
		final TabHost host = NorteRex.open(display, new String[]{copy.toString()});
		try {
			click(find(host, ButtonCanvas.class, c -> c.owner.label.equals("New Dummy AI Conversation")));
			final Table sessions = find(host, Table.class, t -> t.getColumnCount() == 1 && t.getColumn(0).getText().equals("Process"));
			// Row 1 must be the conversation restored from the notes, already marked completed;
			// the failure message shows the actual row text.
			assertTrue(sessions.getItem(1).getText().startsWith("[Completed]"), sessions.getItem(1).getText());
			sessions.setSelection(1);
			// Setting the selection in code fires no event, so the Selection listeners are
			// notified by hand to pick that conversation.
			sessions.notifyListeners(SWT.Selection, new Event());
			run(host, "Go on");
			TestRepos.waitUntil(display, () -> List.of(sessions.getItems()).stream().anyMatch(item -> item.getText().startsWith("[Completed]") && item.getText().contains("Go on")));
			// Lets background tasks on the common pool settle before the row count is checked.
			ForkJoinPool.commonPool().awaitQuiescence(20, TimeUnit.SECONDS);
			// After resuming the restored conversation, the table, which held at least two rows
			// before, must show exactly one.
			assertEquals(1, sessions.getItemCount());
		}
		finally {
			host.shell.dispose();
		}
	}

	/** Starts the program on the repository and runs one Dummy turn from the Agent tab. */
	private void runDummy(Path repository, Consumer<TabHost> opened) {
		System.setProperty("debug.dummyAiAgent", "true");
		// Home sits under the per-test temporary directory, so each test starts with its own
		// settings.
		System.setProperty("norterex.home", dir.resolve("home").toString());
		final TabHost host = NorteRex.open(display, new String[]{repository.toString()});
		opened.accept(host);
		try {
			click(find(host, ButtonCanvas.class, c -> c.owner.label.equals("New Dummy AI Conversation")));
			run(host, "Take notes");
			final Table sessions = find(host, Table.class, t -> t.getColumnCount() == 1 && t.getColumn(0).getText().equals("Process"));
			// Row 0 is the session just started; the display is polled until its text reports
			// completion.
			TestRepos.waitUntil(display, () -> sessions.getItem(0).getText().startsWith("[Completed]"));
			ForkJoinPool.commonPool().awaitQuiescence(20, TimeUnit.SECONDS);
		}
		finally {
			host.shell.dispose();
		}
	}

	private static void run(TabHost host, String prompt) {
		find(host, StyledText.class, t -> "prompt".equals(t.getData("name"))).setText(prompt);
		find(host, Button.class, b -> b.getText().equals("Run")).notifyListeners(SWT.Selection, new Event());
	}

	private static void click(Control control) {
		// MouseDown then MouseUp, with button 1 and a count of 1, imitating a single left click on
		// the custom canvas.
		for (int type : new int[]{SWT.MouseDown, SWT.MouseUp}) {
			final Event event = new Event();
			event.button = 1;
			event.count = 1;
			control.notifyListeners(type, event);
		}
	}

	private static <T extends Control> T find(TabHost host, Class<T> type, Predicate<T> predicate) {
		return RepoAgentConsoleTest.find(host.shell, type, predicate);
	}
}

package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.accessibility.AccessibleListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the main window through synthetic SWT events, with the dummy agent enabled and a home
 * directory below the temporary directory.
 */
class AgentsTabTest {
	@TempDir
	Path temp;
	private Display display;
	private TabHost host;
	private Path repo;

	@BeforeEach
	void openMainWindow() throws Exception {
		repo = Files.createDirectories(temp.resolve("repo"));
		TestRepos.git(repo, "init", "-q");
		Files.writeString(repo.resolve("a.txt"), "a\n");
		TestRepos.git(repo, "add", "a.txt");
		TestRepos.git(repo, "commit", "-qm", "init");
		// Both properties are set before the window is opened, which is when they are needed.
		System.setProperty("debug.dummyAiAgent", "true");
		System.setProperty("norterex.home", temp.resolve("home").toString());
		display = Display.getDefault();
		host = NorteRex.open(display, new String[]{repo.toString()});
	}

	@AfterEach
	void close() {
		host.shell.dispose();
	}

	@Test
	void runsTheDummyAgentFromTheAgentTabAndAppliesItsChanges() throws Exception {
		assertTrue(List.of(host.tabs.getItems()).stream().anyMatch(item -> item.getText().equals("Agent")));
		final StyledText output = runDummy("Say hello");
		// The sessions table is the one whose only column is titled "Process". Each row starts
		// with a bracketed state such as "[Completed]".
		final Table sessions = find(Table.class, t -> t.getColumnCount() == 1 && t.getColumn(0).getText().equals("Process"));
		assertTrue(sessions.getItem(0).getText().contains("Say hello"), sessions.getItem(0).getText());
		assertTrue(output.getText().contains("Dummy AI read 1 prompt line(s)"), output.getText());
		// The prompt field is emptied once the run has been submitted.
		assertEquals("", find(StyledText.class, t -> "prompt".equals(t.getData("name"))).getText());

		final Path worktree;
		// Each conversation gets its own directory under .git/norterex/agent. Only one exists
		// here, so the first entry is the run's directory.
		try (var dirs = Files.list(repo.resolve(".git/norterex/agent"))) {
			worktree = dirs.findFirst().orElseThrow().resolve("worktree");
		}
		Files.writeString(worktree.resolve("a.txt"), "a\nby the agent\n");
		Files.writeString(worktree.resolve("b.txt"), "new\n");
		// Apply brings both the edited tracked file and the new file from the worktree into the
		// repository.
		find(Button.class, b -> b.getText().equals("Apply")).notifyListeners(SWT.Selection, new Event());
		assertEquals("a\nby the agent\n", Files.readString(repo.resolve("a.txt")));
		assertEquals("new\n", Files.readString(repo.resolve("b.txt")));
	}

	@Test
	void startsANewConversationFromTheKeyboardAndShowsARunThatEndsAtOnce() throws Exception {
		// The Claude executable points at a file that is never created, so the run fails as soon
		// as it is launched.
		final SettingsNode claude = SettingsNode.root().resolve("agents").resolve("claude");
		claude.put("executable", temp.resolve("claude").toString());
		claude.put("startArguments", "-p");
		final Table sessions = find(Table.class, t -> t.getColumnCount() == 1 && t.getColumn(0).getText().equals("Process"));
		// Before any conversation exists, the page shows a Codex placeholder row.
		assertEquals("No Codex conversation yet", sessions.getItem(0).getText());
		final Event enter = new Event();
		// Pressing Enter on the button canvas starts a conversation the same way a click does.
		enter.keyCode = SWT.CR;
		enter.doit = true;
		find(ButtonCanvas.class, c -> c.owner.label.equals("New Claude Conversation")).notifyListeners(SWT.KeyDown, enter);
		assertEquals(1, sessions.getItemCount());
		assertEquals("No Claude conversation yet", sessions.getItem(0).getText());
		find(StyledText.class, t -> "prompt".equals(t.getData("name"))).setText("Say hello");
		find(Button.class, b -> b.getText().equals("Run")).notifyListeners(SWT.Selection, new Event());
		Thread.sleep(2000);
		TestRepos.waitUntil(display, () -> sessions.getItem(0).getText().startsWith("[Failed]"));
	}

	@Test
	void revealsACommitLinkOfTheTranscript() throws Exception {
		final String head = TestRepos.git(repo, "rev-parse", "HEAD");
		final List<CommitId> revealed = new ArrayList<>();
		// Wrap the revealer so each revealed commit is recorded and still passed on to the
		// original.
		final Consumer<CommitId> reveal = host.commitRevealer;
		host.commitRevealer = commit -> {
			revealed.add(commit);
			reveal.accept(commit);
		};
		// Switching away from the repository tab first lets the last assertion show that a reveal
		// selects it again.
		host.tabs.setSelection(1);
		final StyledText output = runDummy("Explain " + head.substring(0, 10));
		click(output, 10, output.getLinePixel(1) + 2);
		final int offset = output.getText().indexOf(head.substring(0, 10));
		assertTrue(offset > 0, output.getText());
		// The point two characters into the abbreviated hash, moved two pixels down, falls inside
		// the link.
		final Point link = output.getLocationAtOffset(offset + 2);
		click(output, link.x, link.y + 2);
		TestRepos.waitUntil(display, () -> !revealed.isEmpty());
		assertEquals(head, revealed.getFirst().asString());
		assertEquals(host.repoTab.window.getControl(), host.tabs.getSelection().getControl());
	}

	@Test
	void deletesTheSelectedConversation() {
		runDummy("Say hello");
		final Table sessions = find(Table.class, t -> t.getColumnCount() == 1 && t.getColumn(0).getText().equals("Process"));
		sessions.notifyListeners(SWT.MenuDetect, new Event());
		final MenuItem delete = List.of(sessions.getMenu().getItems()).stream()
				.filter(item -> item.getText().equals("Delete Agent Session")).findFirst().orElseThrow();
		assertTrue(delete.isEnabled());
		// Cancel is answered first, then Delete. The answer is queued with asyncExec before the
		// dialog opens, so it runs inside the dialog's event loop. The dialog is recognised by its
		// data key.
		for (String answer : List.of("Cancel", "Delete")) {
			display.asyncExec(() -> Arrays.stream(host.shell.getShells()).filter(s -> "sgAgentDeleteConversations".equals(s.getData())).findFirst()
					.map(s -> RepoAgentConsoleTest.find(s, Button.class, b -> b.getText().equals(answer))).orElseThrow()
					.notifyListeners(SWT.Selection, new Event()));
			delete.notifyListeners(SWT.Selection, new Event());
		}
		// Deleting the last conversation leaves a single placeholder row whose text starts with
		// "No ".
		assertTrue(Files.exists(repo.resolve(".git/norterex/agent")), "kept after Cancel");
		TestRepos.waitUntil(display, () -> sessions.getItemCount() == 1 && sessions.getItem(0).getText().startsWith("No "));
	}

	@Test
	void reportsAConversationThatCannotBeDeleted() {
		final AgentConversationCleanup cleanup = AgentRuntime.create(SettingsNode.root()).getCleanup();
		final ProgressScope progress = new ProgressScope(new ProgressService(), false, new Context(host.shell));
		// A RepoHandle with a null common root cannot take a pending deletion. Each failure is
		// reported as the request's title, a colon, then the message.
		final DeleteOperation operation = new DeleteOperation(true, cleanup, progress, DeleteOperation.createCleaner(true, progress, cleanup), () -> {
		});
		final DeleteException error = assertThrows(DeleteException.class, () -> operation.delete(new RepoHandle(repo, null),
				List.of(new DeleteRequest("c1", "Say hello", repo, false, "refs/heads/agent/x", "dummy"))));
		assertEquals(List.of("Say hello: Agent pending deletion requires a repository common root."), error.getFailures());
	}

	@Test
	void passesThePerRunOptionsToTheRun() throws Exception {
		click(find(ButtonCanvas.class, c -> c.owner.label.equals("New Dummy AI Conversation")), 2, 2);
		// The Model combo is recognised by the Label that is the first child of its parent.
		final Combo model = find(Combo.class, c -> c.getParent().getChildren()[0] instanceof Label label && label.getText().equals("Model"));
		final String pageModel = model.getText();
		model.setText("dummy-fast");
		final StyledText output = run("Say hello");
		final StringBuilder stored = new StringBuilder();
		try (var files = Files.walk(repo.resolve(".git/norterex/agent"))) {
			for (Path file : files.filter(Files::isRegularFile).toList()) {
				stored.append(Files.readString(file));
			}
		}
		// The per-run model override is stored as JSON in the conversation's files.
		assertTrue(stored.toString().contains("\"model\":\"dummy-fast\""), stored.toString());

		click(find(ButtonCanvas.class, c -> c.owner.label.equals("New Dummy AI Conversation")), 2, 2);
		final Table sessions = find(Table.class, t -> t.getColumnCount() == 1 && t.getColumn(0).getText().equals("Process"));
		// Selecting row 1 and then row 0 moves between conversations. The blank new conversation
		// shows empty output, and its model is back to the page default.
		for (int row : new int[]{1, 0}) {
			sessions.setSelection(row);
			sessions.notifyListeners(SWT.Selection, new Event());
		}
		assertEquals("", output.getText());
		assertEquals(pageModel, model.getText());
		find(StyledText.class, t -> "prompt".equals(t.getData("name"))).setText("Say bye");
		find(Button.class, b -> b.getText().equals("Run")).notifyListeners(SWT.Selection, new Event());
		TestRepos.waitUntil(display, () -> sessions.getItemCount() == 2 && Arrays.stream(sessions.getItems()).allMatch(item -> item.getText().startsWith("[Completed]")));
	}

	@Test
	void steersTheRunningTurnWithTheNextPromptAndStopsIt() throws Exception {
		click(find(ButtonCanvas.class, c -> c.owner.label.equals("New Dummy AI Conversation")), 2, 2);
		final StyledText prompt = find(StyledText.class, t -> "prompt".equals(t.getData("name")));
		final Button run = find(Button.class, b -> b.getText().equals("Run"));
		prompt.setText("Say hello");
		run.notifyListeners(SWT.Selection, new Event());
		final Table sessions = find(Table.class, t -> t.getColumnCount() == 1 && t.getColumn(0).getText().equals("Process"));
		TestRepos.waitUntil(display, () -> sessions.getItem(0).getText().startsWith("[Running]"));
		prompt.setText("Say it twice");
		// Run stays enabled during a run. A second prompt steers the running turn and is written
		// to steering.json.
		assertTrue(run.isEnabled());
		run.notifyListeners(SWT.Selection, new Event());
		try (var files = Files.walk(repo.resolve(".git"))) {
			final Path steering = files.filter(f -> f.getFileName().toString().equals("steering.json")).findFirst().orElseThrow();
			assertTrue(Files.readString(steering).contains("Say it twice"));
		}
		find(Button.class, b -> b.getText().equals("Stop")).notifyListeners(SWT.Selection, new Event());
		TestRepos.waitUntil(display, () -> sessions.getItem(0).getText().startsWith("[Cancelled]"));
	}

	@Test
	void setsTheRunOptionsFromAProfile() {
		click(find(ButtonCanvas.class, c -> c.owner.label.equals("New Codex Conversation")), 2, 2);
		final Combo profile = labeledCombo("Profile");
		final String pageModel = labeledCombo("Model").getText();
		assertEquals(List.of("Balanced", "Deep Reasoning"), List.of(profile.getItems()));
		profile.select(1);
		profile.notifyListeners(SWT.Selection, new Event());
		// Choosing the "Deep Reasoning" profile replaces the model. A new conversation goes back
		// to the page's own model.
		assertEquals("gpt-5.6-sol", labeledCombo("Model").getText());
		click(find(ButtonCanvas.class, c -> c.owner.label.equals("New Codex Conversation")), 2, 2);
		assertEquals(pageModel, labeledCombo("Model").getText());
	}

	@Test
	void marksARunThatFinishesUnseenUnreadUntilItIsShown() throws Exception {
		click(find(ButtonCanvas.class, c -> c.owner.label.equals("New Dummy AI Conversation")), 2, 2);
		find(StyledText.class, t -> "prompt".equals(t.getData("name"))).setText("Say hello");
		find(Button.class, b -> b.getText().equals("Run")).notifyListeners(SWT.Selection, new Event());
		final Table sessions = find(Table.class, t -> t.getColumnCount() == 1 && t.getColumn(0).getText().equals("Process"));
		TestRepos.waitUntil(display, () -> sessions.getItem(0).getText().startsWith("[Running]"));
		// Starting another conversation while the first one runs means the first finishes unseen,
		// so its accessible name carries ", unread" until it is selected.
		click(find(ButtonCanvas.class, c -> c.owner.label.equals("New Dummy AI Conversation")), 2, 2);
		TestRepos.waitUntil(display, () -> sessions.getItemCount() == 2 && sessions.getItem(1).getText().startsWith("[Completed]"));
		assertTrue(accessibleName(sessions, 1).contains(", unread"), accessibleName(sessions, 1));
		sessions.setSelection(1);
		sessions.notifyListeners(SWT.Selection, new Event());
		TestRepos.waitUntil(display, () -> !accessibleName(sessions, 0).contains(", unread"));
	}

	/**
	 * Finds the combo that directly follows a Label with the given text among its siblings.
	 */
	private Combo labeledCombo(String label) {
		return find(Combo.class, c -> {
			final List<Control> siblings = List.of(c.getParent().getChildren());
			final int index = siblings.indexOf(c);
			return index > 0 && siblings.get(index - 1) instanceof Label l && l.getText().equals(label);
		});
	}

	@SuppressWarnings("unchecked")
	private static String accessibleName(Table table, int row) {
		try {
			final java.lang.reflect.Field field = Accessible.class.getDeclaredField("accessibleListeners");
			field.setAccessible(true);
			final AccessibleEvent event = new AccessibleEvent(table);
			event.childID = row;
			((List<AccessibleListener>) field.get(table.getAccessible())).forEach(listener -> listener.getName(event));
			return event.result;
		}
		catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private StyledText runDummy(String text) {
		click(find(ButtonCanvas.class, c -> c.owner.label.equals("New Dummy AI Conversation")), 2, 2);
		return run(text);
	}

	/**
	 * Requires the Run button to be enabled. It waits for exactly one completed row, so it only
	 * suits a page that holds a single conversation.
	 */
	private StyledText run(String text) {
		find(StyledText.class, t -> "prompt".equals(t.getData("name"))).setText(text);
		final Button run = find(Button.class, b -> b.getText().equals("Run"));
		assertTrue(run.isEnabled());
		run.notifyListeners(SWT.Selection, new Event());
		final Table sessions = find(Table.class, t -> t.getColumnCount() == 1 && t.getColumn(0).getText().equals("Process"));
		TestRepos.waitUntil(display, () -> sessions.getItemCount() == 1 && sessions.getItem(0).getText().startsWith("[Completed]"));
		return find(StyledText.class, t -> "output".equals(t.getData("name")));
	}

	/**
	 * Sends a press and then a release of button 1 at coordinates relative to the control.
	 */
	private static void click(Control control, int x, int y) {
		for (int type : new int[]{SWT.MouseDown, SWT.MouseUp}) {
			final Event event = new Event();
			event.button = 1;
			event.count = 1;
			event.x = x;
			event.y = y;
			control.notifyListeners(type, event);
		}
	}


	/**
	 * Searches every control of the main shell.
	 */
	private <T extends Control> T find(Class<T> type, Predicate<T> predicate) {
		return RepoAgentConsoleTest.find(host.shell, type, predicate);
	}

}

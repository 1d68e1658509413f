/*
 * Drives the agent console of a repository tab end to end through SWT events. It presses the
 * new-conversation canvas button, types a prompt, runs it and waits until the session table shows
 * a completed entry with the dummy agent's output, then checks that the Agent tab shows the same
 * output. find does a breadth-first search over the widget tree for the first control of a given
 * type that matches a predicate.
 */
package norterex;

import static norterex.RepoTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepoAgentConsoleTest {
	@TempDir
	Path temp;
	TabHost host;

	@AfterEach
	void close() {
		if (host != null && !host.shell.isDisposed()) {
			host.shell.dispose();
		}
	}

	@Test
	void theRepositoryWindowsAgentConsoleRunsAConversationOnItsRepository() throws IOException {
		// Points the application's home property at the temp folder before the tab opens; the
		// property stays set for any later test in the same JVM.
		System.setProperty("norterex.home", temp.resolve("home").toString());
		host = open(newRepo(Files.createDirectories(temp.resolve("repo"))));
		loaded(host.repoTab.controller);
		final Composite area = host.repoTab.window.getAgentArea();
		final ButtonCanvas newConversation = find(area, ButtonCanvas.class, c -> c.owner.label.equals("New Dummy AI Conversation"));
		// Sends a left-button press followed by a release at point (2, 2) inside the canvas.
		for (int type : new int[]{SWT.MouseDown, SWT.MouseUp}) {
			final Event event = new Event();
			event.button = 1;
			event.x = event.y = 2;
			newConversation.notifyListeners(type, event);
		}
		find(area, StyledText.class, t -> "prompt".equals(t.getData("name"))).setText("Say hello");
		find(area, Button.class, b -> b.getText().equals("Run")).notifyListeners(SWT.Selection, new Event());
		// Picks the first table with a single column as the session list.
		final Table sessions = find(area, Table.class, t -> t.getColumnCount() == 1);
		waitFor(() -> sessions.getItemCount() == 1 && sessions.getItem(0).getText().startsWith("[Completed]"));
		assertTrue(find(area, StyledText.class, t -> "output".equals(t.getData("name"))).getText().contains("Dummy AI read 1 prompt line(s)"));
		// A fresh view-state store restores the history mode for the agent panel.
		assertEquals(RepoMode.history, host.repoTab.controller.getAgentPanel().restoreMode(new ViewStateStore()));
		final Composite agentTab = (Composite) List.of(host.tabs.getItems()).stream().filter(item -> item.getText().equals("Agent")).findFirst().orElseThrow().getControl();
		final StyledText opened = find(agentTab, StyledText.class, t -> "output".equals(t.getData("name")));
		waitFor(() -> opened.getText().contains("Dummy AI read 1 prompt line(s)"));
	}

	static <T extends Control> T find(Composite root, Class<T> type, Predicate<T> predicate) {
		final List<Control> pending = new ArrayList<>(List.of(root));
		while (!pending.isEmpty()) {
			// removeFirst makes the pending list a queue, so shallower controls are matched before
			// deeper ones; when nothing matches, an AssertionError names the type.
			final Control control = pending.removeFirst();
			if (type.isInstance(control) && predicate.test(type.cast(control))) {
				return type.cast(control);
			}
			if (control instanceof Composite composite) {
				pending.addAll(List.of(composite.getChildren()));
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}
}

/*
 * Tests the repository tab's controller and window together on real git repositories. It covers
 * opening the tab, switching modes and pages, picking up outside changes through polling,
 * revealing commits, showing diffs in separate shells and tearing down when the tab closes. Each
 * test builds its repository with the RepoTestSupport helpers, opens a TabHost and waits for
 * loading where needed. The host field lets close shut the shell after each test unless the test
 * has already disposed it.
 */
package norterex;

import static norterex.RepoTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepoControllerTest {
	@TempDir
	Path repo;
	TabHost host;

	@AfterEach
	void close() {
		if (host != null && !host.shell.isDisposed()) {
			host.shell.close();
		}
	}

	@Test
	void startOpensTheRepositoryWindowWithItsViews() throws IOException {
		newRepo(repo);
		// Opening a subfolder still finds the enclosing repository, as the assertion on root
		// shows.
		host = open(Files.createDirectories(repo.resolve("sub")));
		final RepoTab tab = host.repoTab;
		assertSame(tab.window.getControl(), host.tabs.getItem(0).getControl());
		loaded(tab.controller);
		assertEquals(repo, tab.controller.getSnapshot().getLocation().root());
		assertEquals(RepoMode.history, tab.window.getMode());
		// Each listed area has to contain at least one child once loading is done.
		for (var area : List.of(tab.window.getGraphArea(), tab.window.getBranchesArea(), tab.window.getWorkingTreeArea(), tab.window.getCommitArea(), tab.window.getHistoryArea())) {
			assertTrue(area.getChildren().length > 0);
		}
	}

	@Test
	void modesAndPagesSwitchFromTheWindowAndAgentModeNeedsALicence() throws IOException {
		host = open(newRepo(repo));
		final RepoTab tab = host.repoTab;
		loaded(tab.controller);
		tab.modeController.setMode(RepoMode.refs, null);
		assertEquals(RepoMode.refs, tab.window.getMode());
		tab.controller.showWorkingTree();
		assertEquals(RepoMode.wt, tab.window.getMode());
		// Working-tree mode accepts the commit page, and history mode accepts the graph-files
		// page.
		tab.modeController.setMode(RepoMode.wt, RepoPage.commit);
		tab.modeController.setMode(RepoMode.history, RepoPage.graphFiles);
		assertEquals(RepoMode.history, tab.window.getMode());
		// The sixth tool item is the agent toggle; without a licence, selecting it keeps history
		// mode and unchecks the item.
		final ToolItem agent = RepoPanelsTest.find(tab.window.getControl(), ToolBar.class).getItem(5);
		agent.setSelection(true);
		agent.notifyListeners(SWT.Selection, new Event());
		assertEquals(RepoMode.history, tab.window.getMode());
		assertFalse(agent.getSelection());
		// The commit page is rejected in history mode with an IllegalStateException.
		assertThrows(IllegalStateException.class, () -> tab.modeController.setMode(RepoMode.history, RepoPage.commit));
	}

	@Test
	void aChangeInTheRepositoryReachesThePanelsThroughThePollTimer() throws IOException {
		host = open(newRepo(repo));
		final RepoController controller = host.repoTab.controller;
		loaded(controller);
		// Counts the reflog entries before the outside commit, so the poll can be shown to add
		// exactly one.
		final int entries = controller.getReflogSelection().getEntries().size();
		commit(repo, "b.txt", "two\n", "Second commit");
		waitFor(() -> controller.getReflogSelection().getEntries().size() == entries + 1);
		// The newest reflog entry comes first, and the "commit: " prefix that git writes is
		// removed before comparing.
		assertEquals("Second commit", controller.getReflogSelection().getEntries().getFirst().message().replace("commit: ", ""));
		assertEquals(1, controller.getSnapshot().getLines(new LineRange(0, 0)).size());
	}

	@Test
	void revealingACommitSwitchesToHistoryAndWaitsForTheGraph() throws IOException {
		newRepo(repo);
		commit(repo, "b.txt", "two\n", "Second commit");
		final String first = git(repo, "rev-parse", "HEAD~1").strip();
		host = open(repo);
		final RepoController controller = host.repoTab.controller;
		// Starts from working-tree mode so the switch to history can be observed.
		host.repoTab.modeController.setMode(RepoMode.wt, null);
		controller.revealCommit(new CommitRef(new CommitId(first)), false);
		assertEquals(RepoMode.history, host.repoTab.window.getMode());
		// The graph loads later, so the selected node is waited for rather than checked at once.
		waitFor(() -> controller.getSelection().getNodes().stream().anyMatch(node -> node.getItem().commitId().equals(first)));
	}

	@Test
	void aFileDiffWithItsLineHistoryIsShownWhenTheAgentPanelDoesNotTakeIt() throws IOException {
		newRepo(repo);
		commit(repo, "a.txt", "one\ntwo\n", "Second commit");
		host = open(repo);
		final RepoTab tab = host.repoTab;
		loaded(tab.controller);
		tab.controller.revealCommit(new CommitRef(new CommitId(git(repo, "rev-parse", "HEAD").strip())), false);
		final Table files = (Table)tab.window.getGraphFilesArea().getChildren()[0];
		waitFor(() -> files.getItemCount() == 1);
		files.select(0);
		// diff fires selection and default selection, then returns the text of the shell titled
		// with the commit message.
		final String text = diff(files, "Second commit");
		// Each line-history row shows an eight-character short id and the line, with "one" coming
		// from HEAD~1 and "two" from HEAD.
		assertTrue(text.contains("Line history of a.txt:\n" + git(repo, "rev-parse", "--short=8", "HEAD~1").strip() + "  one\n"
		                         + git(repo, "rev-parse", "--short=8", "HEAD").strip() + "  two\n"), text);
	}

	@Test
	void theGraphDiffShowsTheCachedDiffOfACommitOrComparesSelectedCommits() throws IOException {
		newRepo(repo);
		commit(repo, "a.txt", "one\ntwo\n", "Second commit");
		commit(repo, "a.txt", "one\ntwo\nthree\n", "Third commit");
		host = open(repo);
		waitFor(() -> RepoPanelsTest.find(host.repoTab.window.getGraphArea(), Table.class) != null);
		final Table graph = RepoPanelsTest.find(host.repoTab.window.getGraphArea(), Table.class);
		// Three commits give three graph rows.
		waitFor(() -> graph.getItemCount() == 3);
		graph.select(1);
		String text = diff(graph, "Second commit");
		// A single commit's diff starts with its parent header and holds only that commit's own
		// change.
		assertTrue(text.startsWith("parent " + git(repo, "rev-parse", "HEAD~2").strip() + "\nauthor Tess"), text);
		assertTrue(text.contains("+two") && !text.contains("+three"), text);
		// The diff is also cached as a git note under refs/notes/norterex-diff on that commit.
		assertTrue(git(repo, "notes", "--ref=refs/notes/norterex-diff", "show", "HEAD~1").contains("+two"));
		graph.select(0, 1);
		// Rows 0 and 1 are the third and second commits, so comparing them adds only "three".
		text = diff(graph, "2 commits");
		assertTrue(text.startsWith("diff --git") && text.contains("+three") && !text.contains("+two"), text);
		graph.selectAll();
		// All three commits selected show three committer headers, and split returns one more
		// piece than there are matches.
		assertEquals(3, diff(graph, "3 commits").split("\ncommitter ").length - 1);
	}

	private String diff(Table table, String title) {
		table.notifyListeners(SWT.Selection, new Event());
		table.notifyListeners(SWT.DefaultSelection, new Event());
		// The diff opens as a child shell of the main shell; disposing it keeps a later diff call
		// from finding a stale shell with the same title.
		final Shell shell = Arrays.stream(host.shell.getShells()).filter(s -> s.getText().equals(title)).findFirst().orElseThrow();
		final String text = RepoPanelsTest.find(shell, StyledText.class).getText();
		shell.dispose();
		return text;
	}

	@Test
	void closingTheTabDisposesTheViewsAndStopsPolling() throws IOException {
		host = open(newRepo(repo));
		final RepoTab tab = host.repoTab;
		loaded(tab.controller);
		final var views = List.of(tab.controller.getAgentPanel().getControl(), tab.window.getStashesArea().getChildren()[0], tab.window.getCommitDetailsArea().getChildren()[0]);
		host.tabs.getItem(0).dispose();
		// Disposing the tab item disposes the controller and its views.
		assertTrue(tab.controller.disposed);
		assertTrue(views.stream().allMatch(view -> view.isDisposed()));
		assertTrue(tab.window.getControl().isDisposed());
		// After disposal a commit is made from outside and the display is pumped for four seconds,
		// so any polling still running would reach the disposed views during this loop.
		commit(repo, "b.txt", "two\n", "Second commit");
		final long end = System.currentTimeMillis() + 4000;
		while (System.currentTimeMillis() < end) {
			if (!host.shell.getDisplay().readAndDispatch()) {
				// The timer wakes sleep every 50 ms so the loop can check its deadline.
				host.shell.getDisplay().timerExec(50, () -> {});
				host.shell.getDisplay().sleep();
			}
		}
	}
}

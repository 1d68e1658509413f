/*
 * Runs one long scenario on a 250-commit test repository. It waits for the graph's first page,
 * reveals an old commit and a branch, and selects a reflog entry. It then changes the repository
 * from outside by adding a branch and dropping a stash, and waits for polling to rebuild the rows
 * while the graph selection holds. waitUntil pumps the display, so each step waits on asynchronous
 * loading instead of sleeping.
 */
package norterex;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RepoGraphTest {
	@Test
	void startShowsTheGraphAndMyHistoryAndRevealsCommitsAndBranches(@TempDir Path dir) throws Exception {
		final Path repo = TestRepos.create(dir, 250);
		final Display display = Display.getDefault();
		final TabHost host = NorteRex.open(display, new String[]{repo.toString()});
		try {
			final RepoTab tab = host.repoTab;
			final GraphPanel graph = tab.controller.graphPanel;
			TestRepos.waitUntil(display, graph::isLoaded);
			// At first only one page of rows is loaded, PAGE_SIZE of them.
			assertEquals(RepoStore.PAGE_SIZE, StdRepoControlsTest.table(graph.getView()).getItemCount());

			final String old = TestRepos.git(repo, "rev-parse", "main~240");
			// Reveals an old commit, 240 back from main, and waits until it is the single selected
			// node.
			tab.controller.revealCommit(new CommitRef(new CommitId(old)), false);
			TestRepos.waitUntil(display, () -> graph.getSelection().getNodes().size() == 1);
			assertEquals(old, graph.getSelection().getNodes().getFirst().getItem().commitId());

			final RefInfo side = new RefInfo("refs/heads/side", TestRepos.git(repo, "rev-parse", "side"));
			// revealRef is retried inside the wait until the branch list selects it, because the
			// list may not be filled yet.
			TestRepos.waitUntil(display, () -> {
				tab.controller.revealRef(side);
				return tab.controller.getBranchList().getSelected().equals(List.of(side));
			});

			final String sideWork = TestRepos.git(repo, "rev-parse", "side");
			tab.modeController.setMode(RepoMode.reflog, null);
			final Table reflog = RepoPanelsTest.find(tab.window.getReflogArea(), Table.class);
			// Selects the reflog row whose commit is the tip of the side branch.
			reflog.select(tab.controller.getReflogSelection().getEntries().indexOf(tab.controller.getReflogSelection().findByCommit(sideWork)));
			reflog.notifyListeners(SWT.Selection, new Event());
			final BooleanSupplier sideSelected = () -> graph.getSelection().getNodes().size() == 1 && graph.getSelection().getNodes().getFirst().getItem().commitId().equals(sideWork);
			TestRepos.waitUntil(display, sideSelected);
			// Creating tmpx from outside triggers a poll; the first row item changes identity when
			// the rows are rebuilt, and the side selection has to survive that.
			TestRepos.git(repo, "branch", "tmpx");
			final Table rows = StdRepoControlsTest.table(graph.getView());
			TestRepos.waitUntil(display, () -> graph.getSelection().getSnapshot().refs().find("refs/heads/tmpx") != null);
			final TableItem beforePoll = rows.getItem(0);
			TestRepos.waitUntil(display, () -> rows.getItem(0) != beforePoll);
			assertTrue(sideSelected.getAsBoolean());
			final TableItem beforeModes = rows.getItem(0);
			// Leaving reflog mode and coming back rebuilds the rows again without losing the
			// selection.
			tab.modeController.setMode(RepoMode.refs, null);
			tab.modeController.setMode(RepoMode.reflog, null);
			TestRepos.waitUntil(display, () -> rows.getItemCount() > 0 && rows.getItem(0) != beforeModes && sideSelected.getAsBoolean());

			// In stashes mode the graph shows the "WIP on main" stash row, and dropping the stash
			// from outside removes it after the next poll.
			tab.modeController.setMode(RepoMode.stashes, null);
			TestRepos.waitUntil(display, () -> Arrays.stream(rows.getItems()).anyMatch(item -> item.getText().startsWith("WIP on main")));

			final Table stashes = RepoPanelsTest.find(tab.window.getStashesArea(), Table.class);
			stashes.select(0);
			stashes.notifyListeners(SWT.Selection, new Event());
			TestRepos.git(repo, "stash", "drop", "-q");
			TestRepos.waitUntil(display, () -> Arrays.stream(rows.getItems()).noneMatch(item -> item.getText().startsWith("WIP on main")));

			// Revealing HEAD and then origin/main puts the "Merge feature" commit on the first
			// row.
			tab.controller.revealCommit(new CommitRef(new CommitId(TestRepos.git(repo, "rev-parse", "HEAD"))), false);
			tab.controller.revealRef(new RefInfo("refs/remotes/origin/main", TestRepos.git(repo, "rev-parse", "origin/main")));
			TestRepos.waitUntil(display, () -> rows.getItemCount() > 0 && rows.getItem(0).getText().equals("Merge feature"));
		}
		finally {
			host.shell.dispose();
		}
	}
}

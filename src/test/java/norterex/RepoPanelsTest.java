/*
 * Tests the individual panels of a repository tab against real repositories: working tree and
 * commit, remotes, stashes and reflog, search, commit files and details, init and clone, and the
 * mapping of git status codes. find and rows are shared helpers that other tests use as well. find
 * does a depth-first search of a widget tree and returns the first control of a type, or null, and
 * rows joins the first two columns of each table item. Each test opens a TabHost through
 * RepoTestSupport and waits on asynchronous loading with waitFor.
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepoPanelsTest {
	@TempDir
	Path dir;
	TabHost host;

	@AfterEach
	void close() {
		if (host != null && !host.shell.isDisposed()) {
			host.shell.close();
		}
	}

	/**
	 * Searches depth first, so a match nested inside an earlier child wins over a later sibling;
	 * returns null when nothing matches.
	 */
	static <T extends Control> T find(Composite area, Class<T> type) {
		for (Control child : area.getChildren()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Composite composite) {
				final T found = find(composite, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static List<String> rows(Table table) {
		// Joins columns 0 and 1 with a space, for example "modified a.txt".
		return Arrays.stream(table.getItems()).map(item -> item.getText(0) + " " + item.getText(1)).toList();
	}

	@Test
	void workingTreeListsTheChangesAndCommitsTheStagedOnes() throws IOException {
		final Path repo = newRepo(dir);
		Files.writeString(repo.resolve("a.txt"), "changed\n");
		Files.writeString(repo.resolve("new.txt"), "new\n");
		Files.writeString(repo.resolve("staged.txt"), "staged\n");
		git(repo, "add", "staged.txt");
		host = open(repo);
		final RepoTab tab = host.repoTab;
		tab.controller.showWorkingTree();
		final Table files = find(tab.window.getWorkingTreeArea(), Table.class);
		// One modified tracked file, one staged new file and one untracked file give three rows.
		waitFor(() -> files.getItemCount() == 3);
		assertEquals(List.of("modified a.txt", "added (staged) staged.txt", "untracked new.txt"), rows(files));
		files.select(0);
		files.notifyListeners(SWT.Selection, new Event());
		assertEquals("a.txt", tab.controller.getWorkingTreeSelection().entries().getFirst().path());
		assertTrue(find(tab.window.getWorkingTreeDiffArea(), Label.class).getText().startsWith("a.txt"));
		find(tab.window.getCommitArea(), Text.class).setText("Add staged file");
		// Only the staged file is committed, so two rows remain afterwards.
		find(tab.window.getCommitArea(), Button.class).notifyListeners(SWT.Selection, new Event());
		waitFor(() -> files.getItemCount() == 2);
		assertEquals("Add staged file", git(repo, "log", "-1", "--format=%s").strip());
	}

	@Test
	void remotesListTheRemoteTrackingBranchesPerRemote() throws IOException {
		// mkdirs returns false when the folder already exists or cannot be made, and then the temp
		// dir itself is used.
		final Path repo = newRepo(dir.resolve("repo").toFile().mkdirs() ? dir.resolve("repo") : dir);
		// A bare repository next to repo serves as origin; pushing and then fetching creates
		// refs/remotes/origin/main.
		git(dir, "init", "-q", "--bare", "origin.git");
		git(repo, "remote", "add", "origin", dir.resolve("origin.git").toString());
		git(repo, "push", "-q", "origin", "main");
		git(repo, "fetch", "-q", "origin");
		host = open(repo);
		final RepoController controller = host.repoTab.controller;
		loaded(controller);
		final Tree remotes = find(host.repoTab.window.getRemotesArea(), Tree.class);
		waitFor(() -> remotes.getItemCount() == 1);
		assertEquals("origin", remotes.getItem(0).getText());
		assertEquals("main", remotes.getItem(0).getItem(0).getText());
		final RefInfo ref = new RefInfo("refs/remotes/origin/main", git(repo, "rev-parse", "HEAD").strip());
		controller.revealRef(ref);
		assertEquals(List.of(ref), controller.getRemoteList().getSelected());
		// Revealing a remote-tracking ref switches the window to refs mode.
		assertEquals(RepoMode.refs, host.repoTab.window.getMode());
		// The first Label that the depth-first search reaches carries the remote count.
		assertEquals("Remotes (1)", find(host.repoTab.window.getControl(), Label.class).getText());
	}

	@Test
	void stashesAndReflogListTheirEntriesAndKeepTheSelection() throws IOException {
		final Path repo = newRepo(dir);
		commit(repo, "b.txt", "two\n", "Second commit");
		Files.writeString(repo.resolve("a.txt"), "wip\n");
		// stash create makes a stash commit without touching the stash list, store adds it, and
		// stash then saves the wip change on top, giving two entries.
		git(repo, "stash", "store", git(repo, "stash", "create", "older").strip());
		git(repo, "stash", "-q");
		host = open(repo);
		final RepoTab tab = host.repoTab;
		loaded(tab.controller);
		final Table stashes = find(tab.window.getStashesArea(), Table.class);
		final Table reflog = find(tab.window.getReflogArea(), Table.class);
		waitFor(() -> stashes.getItemCount() == 2 && reflog.getItemCount() == 3 && tab.controller.graphPanel.isLoaded());
		assertEquals("stash@{0}", stashes.getItem(0).getText(0));
		// Joins the ref and message columns of row 1.
		assertEquals("HEAD@{1} commit: Second commit", reflog.getItem(1).getText(0) + " " + reflog.getItem(1).getText(1));
		tab.modeController.setMode(RepoMode.reflog, null);
		reflog.select(1);
		reflog.notifyListeners(SWT.Selection, new Event());
		final ReflogSelection.Entry selected = tab.controller.getReflogSelection().getSelected();
		assertEquals(git(repo, "rev-parse", "HEAD").strip(), selected.commitId());
		// The selected reflog entry is also kept in the controller's view-state snapshot.
		assertEquals(selected, tab.controller.getViewStateSnapshot().reflog());
		final String first = git(repo, "rev-parse", "HEAD~1").strip();
		reflog.select(2);
		reflog.notifyListeners(SWT.Selection, new Event());
		// Selecting the entry for HEAD~1 moves the graph selection to that commit.
		waitFor(() -> tab.controller.getSelection().getNodes().stream().anyMatch(node -> node.getItem().commitId().equals(first)));
		// Dropping stash@{1} from outside has to reach the list through polling.
		git(repo, "stash", "drop", "-q", "stash@{1}");
		waitFor(() -> stashes.getItemCount() == 1);
	}

	@Test
	void searchFindsCommitsByMessageAuthorOrId() throws IOException {
		final Path repo = newRepo(dir);
		commit(repo, "b.txt", "two\n", "Fix the parser");
		host = open(repo);
		final RepoTab tab = host.repoTab;
		loaded(tab.controller);
		final Text text = find(tab.window.getSearchArea(), Text.class);
		final Table results = find(tab.window.getSearchArea(), Table.class);
		text.setText("parser");
		// Pressing Enter in the field starts the search.
		text.notifyListeners(SWT.DefaultSelection, new Event());
		waitFor(() -> results.getItemCount() == 1);
		assertEquals("Fix the parser", results.getItem(0).getText(2));
		final SearchPanel.Match match = new SearchPanel.Match("abc123", "Tess", "tess@example.org", "Fix the parser");
		// Matching ignores case, trims the query and covers id, email and message, but the id
		// matches only from its start, so "123" fails.
		assertTrue(SearchPanel.matches("ABC", match));
		assertTrue(SearchPanel.matches("tess@", match));
		assertTrue(SearchPanel.matches(" PARSER ", match));
		assertFalse(SearchPanel.matches("123", match));
	}

	@Test
	void graphFilesShowTheFilesAndDetailsOfTheSelectedCommit() throws IOException {
		final Path repo = newRepo(dir);
		Files.writeString(repo.resolve("a.txt"), "changed\n");
		Files.writeString(repo.resolve("c.txt"), "c\n");
		git(repo, "add", ".");
		git(repo, "commit", "-q", "-m", "Change a, add c");
		host = open(repo);
		final RepoTab tab = host.repoTab;
		loaded(tab.controller);
		tab.controller.revealCommit(new CommitRef(new CommitId(git(repo, "rev-parse", "HEAD").strip())), false);
		final Table files = find(tab.window.getGraphFilesArea(), Table.class);
		final StyledText details = find(tab.window.getGraphFilesDetailsArea(), StyledText.class);
		waitFor(() -> files.getItemCount() == 2 && details.getText().contains("Change a, add c"));
		// M and A are git's status letters for the modified a.txt and the added c.txt.
		assertEquals(List.of("M a.txt", "A c.txt"), rows(files));
		assertTrue(details.getText().contains("Author: Tess <tess@example.org>"));
	}

	@Test
	void initAndCloneMakeTheRepositoryWithProgressInTheCloneArea() throws IOException {
		final Path source = newRepo(dir.resolve("source").toFile().mkdirs() ? dir.resolve("source") : dir);
		host = open(source);
		// A second tab in initing mode on a new folder; startInit returns a runnable that is run
		// directly here, and the callback has fired once it returns.
		final RepoTab init = new RepoTab(host.tabs, dir.resolve("fresh"), RepoInitKind.initing, host.repoTab.appContext.getAgentsTab());
		final boolean[] done = new boolean[1];
		init.controller.startInit(() -> done[0] = true).run();
		assertTrue(done[0]);
		assertTrue(Files.isDirectory(dir.resolve("fresh/.git")));
		assertNull(init.controller.initType);

		// The first host is disposed before the clone host is opened, because close after each
		// test only handles the host currently in the field.
		host.shell.dispose();
		// Two arguments, a target folder and a source URI, start a clone.
		host = NorteRex.open(Display.getDefault(), new String[]{dir.resolve("copy").toString(), source.toUri().toString()});
		final RepoTab clone = host.repoTab;
		waitFor(clone.controller.graphPanel::isLoaded);
		assertEquals(git(source, "rev-parse", "HEAD"), git(dir.resolve("copy"), "rev-parse", "HEAD"));
		assertTrue(find(clone.window.getCloneArea(), Label.class).getText().startsWith("Cloned"));
		assertTrue(clone.window.getGraphArea().isVisible());
		// The second tab lists agent conversations and shows a placeholder row when there are
		// none.
		assertEquals("No Codex conversation yet", find((Composite) host.tabs.getItem(1).getControl(), Table.class).getItem(0).getText());
	}

	@Test
	void aFailedCloneReportsTheErrorAndDoesNotFinish() throws IOException {
		host = open(newRepo(dir.resolve("repo").toFile().mkdirs() ? dir.resolve("repo") : dir));
		final RepoTab clone = new RepoTab(host.tabs, dir.resolve("copy"), RepoInitKind.cloning, host.repoTab.appContext.getAgentsTab());
		final boolean[] done = new boolean[1];
		// The source folder exists but holds no repository, and its name has a non-ASCII character
		// that the error text has to keep.
		clone.controller.startClone(() -> done[0] = true).clone("file://" + Files.createDirectories(dir.resolve("plainü")));
		final Label status = find(clone.window.getCloneArea(), Label.class);
		waitFor(() -> status.getText().startsWith("Clone failed"));
		assertTrue(status.getText().contains("plainü' does not appear to be a git repository"), status.getText());
		// A failed clone does not call the completion callback, stops loading and keeps initType
		// at cloning.
		assertFalse(done[0]);
		assertFalse(clone.controller.loading);
		assertEquals(RepoInitKind.cloning, clone.controller.initType);
	}

	@Test
	void statusCodesMapToStagedAndUnstagedEntries() {
		// The index code comes first and the worktree code second: M in the index gives a staged
		// modified entry, and D in the worktree gives an unstaged deleted one.
		assertEquals(List.of(new WorkingTreeStatus.Entry("f", WorkingTreeStatus.Kind.modified, true), new WorkingTreeStatus.Entry("f", WorkingTreeStatus.Kind.deleted, false)),
			WorkingTreeStatus.entriesOf("f", 'M', 'D'));
		// ?? gives one untracked entry, not two.
		assertEquals(List.of(new WorkingTreeStatus.Entry("f", WorkingTreeStatus.Kind.untracked, false)), WorkingTreeStatus.entriesOf("f", '?', '?'));
		// UU and AA both count as conflicts.
		assertEquals(List.of(new WorkingTreeStatus.Entry("f", WorkingTreeStatus.Kind.conflicting, false)), WorkingTreeStatus.entriesOf("f", 'U', 'U'));
		assertEquals(List.of(new WorkingTreeStatus.Entry("f", WorkingTreeStatus.Kind.conflicting, false)), WorkingTreeStatus.entriesOf("f", 'A', 'A'));
		// A rename in the index with a blank worktree code gives just one staged entry.
		assertEquals(List.of(new WorkingTreeStatus.Entry("f", WorkingTreeStatus.Kind.renamed, true)), WorkingTreeStatus.entriesOf("f", 'R', ' '));
	}
}

/*
 * Tests StdRepoControls against one repository that TestRepos.create builds once, with 250 linear
 * commits plus branches, tags, a remote and a stash. Each test opens a fresh 1000x600 shell with a
 * new ref selector, view and note store and calls reloadCommits. loaded then pumps events until
 * the graph model meets a condition and no reload is pending. The assertions inspect the model,
 * the table rows, the labels the renderer would draw, and how the controls react to combo, scroll,
 * menu and note events. closeShell disposes the shell and clears the tag-truncation property.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import com.syntevo.norterex.AppServices;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StdRepoControlsTest {
	private static Path repo;
	private static Display display;
	private Shell shell;
	private RefSelector refSelector;
	private RepoView view;
	private NoteStore notes;

	@BeforeAll
	static void createRepository(@TempDir Path dir) throws Exception {
		repo = TestRepos.create(dir, 250);
		display = Display.getDefault();
	}

	@AfterEach
	void closeShell() {
		System.clearProperty("standard.graph.history.truncateTagsLimit");
		shell.dispose();
	}

	private StdRepoControls open() {
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(1000, 600);
		refSelector = new RefSelector();
		view = new RepoView();
		notes = new NoteStore();
		final StdRepoControls controls = new StdRepoControls(new RepoStore(new Repository(repo)), new RepoPaneHost(shell), new BlobService(), refSelector, view,
				new AppServices(new PreferenceStore(), notes), new RepoSettings(), new Resources(), null, new Context(shell));
		shell.open();
		return controls;
	}

	private static GraphModel loaded(StdRepoControls controls, Predicate<GraphModel> condition) {
		// Checking reloadPending keeps a model from being accepted while a later load is still
		// running.
		TestRepos.waitUntil(display, () -> controls.graph.getModel() != null && condition.test(controls.graph.getModel()) && !controls.reloadPending);
		return controls.graph.getModel();
	}

	private static CommitNode node(GraphModel model, String subject) {
		return model.getNodes().stream().filter(n -> n.subject.equals(subject)).findFirst().orElse(null);
	}

	private static List<String> labels(StdRepoControls controls, CommitNode node) {
		// Prepares a renderer for the current model and asks for the node's labels through a
		// decorator built from the repo status and the showTags setting. Only the label texts, the
		// map keys, are kept.
		final PreparedRenderer renderer = controls.graphParams.rendererFactory.prepare(controls.graph.getModel(), RenderOptions.standard);
		return renderer.labelsOf(node, new NodeDecorator(controls.repoStatus, null, controls.graphParams.showTags, false)).stream().map(Map.Entry::getKey).toList();
	}

	/**
	 * Depth-first search that returns the first Table found, or null if there is none.
	 */
	static Table table(Control control) {
		if (control instanceof Table table) {
			return table;
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				final Table found = table(child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	void showsTheFirstPageOfTheLogWithLanesAndRefLabels() {
		final StdRepoControls controls = open();
		controls.reloadCommits();
		final GraphModel model = loaded(controls, m -> true);
		assertEquals(RepoStore.PAGE_SIZE, model.getNodes().size());
		assertEquals(RepoStore.PAGE_SIZE, table(controls.getControl()).getItemCount());
		// Local only is the last commit on main, so it heads the log with the HEAD and main
		// labels. origin/main stays on Merge feature because the remote was cloned before that
		// commit. The merge has two parents, and the feature commit sits in lane 1.
		final CommitNode head = model.getNodes().getFirst();
		assertEquals("Local only", head.subject);
		assertEquals(List.of("HEAD", "main"), labels(controls, head));
		assertEquals(List.of("origin/main"), labels(controls, node(model, "Merge feature")));
		assertEquals(2, node(model, "Merge feature").parents.size());
		assertEquals(1, node(model, "Feature work").lane);
		assertNotNull(node(model, "Side work"));
	}

	@Test
	void branchScopeComboReloadsWithTheHeadQuery() {
		final StdRepoControls controls = open();
		controls.reloadCommits();
		loaded(controls, m -> node(m, "Side work") != null);
		// The scope combo is the first child of the controls. select alone fires no listeners, so
		// a Selection event is sent to the inner SWT combo.
		final ChoiceCombo combo = (ChoiceCombo) ((Composite) controls.getControl()).getChildren()[0];
		combo.select(1);
		final org.eclipse.swt.widgets.Combo swtCombo = (org.eclipse.swt.widgets.Combo) combo.getChildren()[0];
		swtCombo.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		final GraphModel model = loaded(controls, m -> m.getQuery().getScope() == RefScope.head);
		// Side work is on an unmerged branch, so the HEAD scope must drop it while keeping the
		// merged Feature work.
		assertNull(node(model, "Side work"));
		assertNotNull(node(model, "Feature work"));
		final RefState refs = controls.repoStatus.getRefTable();
		assertEquals(List.of("HEAD"), LogQuery.forScope(RefScope.head, FilterMode.ALL, null, null).revisions(refs));
		// For the local-and-main scope the revisions are HEAD followed by every local branch and
		// origin/main, in name order.
		assertEquals(List.of("HEAD", "refs/heads/feature", "refs/heads/main", "refs/heads/side", "refs/heads/topic", "refs/remotes/origin/main"),
				LogQuery.forScope(RefScope.localAndMainBranches, FilterMode.ALL, null, null).revisions(refs));
	}

	@Test
	void loadsMoreOnceNinetyPercentOfTheRowsAreReached() {
		final StdRepoControls controls = open();
		controls.reloadCommits();
		final GraphModel first = loaded(controls, m -> true);
		final GraphView rows = controls.graph.getRowView();
		// This is the last row below the 90% mark, with integer division. It must not trigger a
		// load, so the first model is still showing afterwards.
		rows.rowListeners.forEach(listener -> listener.rowReached(rows, RepoStore.PAGE_SIZE * 9 / 10 - 1));
		display.timerExec(500, () -> {
		});
		TestRepos.waitUntil(display, () -> !controls.reloadPending);
		assertTrue(controls.graph.isShowing(first));
		// Reaching the 90% row loads the rest. That gives 254 nodes: 250 imported commits plus
		// Feature work, Merge feature, Side work and Local only.
		rows.rowListeners.forEach(listener -> listener.rowReached(rows, RepoStore.PAGE_SIZE * 9 / 10));
		final GraphModel all = loaded(controls, GraphModel::isFullyLoaded);
		assertEquals(254, all.getNodes().size());
	}

	@Test
	void revealsAndReportsACommitBeyondTheFirstPage() throws Exception {
		final StdRepoControls controls = open();
		controls.reloadCommits();
		loaded(controls, m -> true);
		// 240 first-parent steps back from main, deep in the history.
		final CommitId old = new CommitId(TestRepos.git(repo, "rev-parse", "main~240"));
		final AtomicReference<Object> reported = new AtomicReference<>();
		// Separate consumers handle ref, commit and stash selections. Only the commit consumer
		// stores the node itself, so the later assertEquals shows which one fired.
		controls.dispatchSelection(ref -> reported.set("ref"), reported::set, stash -> reported.set("stash"));
		controls.revealCommit(old);
		TestRepos.waitUntil(display, () -> controls.graph.getSelectedNodes().size() == 1);
		final CommitNode selected = controls.graph.getSelectedNodes().getFirst();
		assertEquals(old, selected.getCommitId());
		assertEquals(selected, reported.get());
		assertEquals(List.of(selected), controls.getCommitState().commits());
	}

	@Test
	void optionsMenuTogglesTagsAndProgressShowsAfterOneSecond() {
		final StdRepoControls controls = open();
		controls.reloadCommits();
		final GraphModel model = loaded(controls, m -> true);
		final CommitNode tagged = node(model, "Commit 247");
		// Commit 247 carries the tags v1, v1-rc1 and v1-final. By default only the first is shown,
		// followed by an ellipsis and the count of the other two.
		assertEquals(List.of("v1 \u2026+2"), labels(controls, tagged));
		// Running the options action turns tag labels off, so the same node then has none.
		new GraphOptionsAction(controls, new GraphSettings()).run();
		assertEquals(List.of(), labels(controls, tagged));
		// A pending reload must not show the progress panel at once; the timing check allows 100
		// ms of slack on one second.
		controls.reloadPending = true;
		controls.refreshToolbar();
		assertFalse(controls.progressPanel.getControl().isVisible());
		final long start = System.currentTimeMillis();
		TestRepos.waitUntil(display, () -> controls.progressPanel.getControl().isVisible());
		assertTrue(System.currentTimeMillis() - start >= 900);
	}

	@Test
	void truncatesTagsOnlyAboveTheConfiguredLimit() {
		// With a limit of 3, three tags are not above the limit, so all of them are listed in
		// full.
		System.setProperty("standard.graph.history.truncateTagsLimit", "3");
		final StdRepoControls controls = open();
		controls.reloadCommits();
		final GraphModel model = loaded(controls, m -> true);
		assertEquals(List.of("v1", "v1-final", "v1-rc1"), labels(controls, node(model, "Commit 247")));
	}

	@Test
	void showsTheOverlapsErrorDialog() {
		final StdRepoControls controls = open();
		controls.reloadCommits();
		final GraphModel model = loaded(controls, m -> true);
		final AtomicReference<String> dialog = new AtomicReference<>();
		// One-shot timer that records the title of the overlap error dialog and closes it.
		display.timerExec(300, () -> {
			for (Shell open : display.getShells()) {
				if ("sgStdGraphOverlapError".equals(open.getData())) {
					dialog.set(open.getText());
					open.close();
				}
			}
		});
		// The overlap function always throws, and Runnable::run executes the load on this thread.
		// The failure therefore reaches the error listener right away.
		new OverlapLoader(() -> m -> {
			throw new DiffException("no overlaps");
		}, new GraphOverlapErrorListener(controls, new Context(shell)), () -> false, Runnable::run).load(model);
		TestRepos.waitUntil(display, () -> dialog.get() != null);
		assertEquals("Overlaps", dialog.get());
	}

	@Test
	void redrawsWhenGitNotesChange() {
		final StdRepoControls controls = open();
		controls.reloadCommits();
		final GraphModel model = loaded(controls, m -> true);
		final AtomicInteger paints = new AtomicInteger();
		table(controls.getControl()).addListener(SWT.Paint, e -> paints.incrementAndGet());
		// Drains pending events so that earlier paints are not counted before the counter is
		// reset.
		while (display.readAndDispatch()) {
		}
		paints.set(0);
		// Writes a note for the head commit; the table must repaint in response.
		notes.write(repo, new Note(ContentKey.of("norterex/ai/agent"), model.getNodes().getFirst().getCommitId(), "agent", UUID.randomUUID(), null, null));
		TestRepos.waitUntil(display, () -> paints.get() > 0);
	}

	@Test
	void refsViewHighlightsTheSelectedRefs() {
		final StdRepoControls controls = open();
		// The refs mode is set before the reload, and the selected side ref becomes the query's
		// first ref. The graph then starts at Side work and leaves out Local only.
		view.mode = ViewMode.refs;
		controls.reloadCommits();
		refSelector.select(Set.of("refs/heads/side"));
		final GraphModel model = loaded(controls, m -> m.getQuery().getFirstRef() != null);
		assertEquals("refs/heads/side", model.getQuery().getFirstRef().getName());
		assertEquals("Side work", model.getNodes().getFirst().subject);
		assertNull(node(model, "Local only"));
		assertEquals(Set.of(model.getQuery().getFirstRef()), controls.graphParams.refs);
	}
}

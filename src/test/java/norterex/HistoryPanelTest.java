/*
 * Exercises the ref list panel against a 20-commit test repository that is created once for the
 * class. Each test builds a fresh shell through open, which reads a RepoSnapshot with the current
 * filter mode and refreshes the panel before showing it. The tests read rows back as stripped
 * table texts and drive selection, the filter popup menu, drag hover and double click, then check
 * what the panel reports. JUnit makes a new instance per test, so filterSettings and preferences
 * start fresh for each test and a mode changed in one test does not carry into another.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HistoryPanelTest {
	private static Path dir;
	private static Path repo;
	private static Display display;
	private Shell shell;
	private final FilterSettings filterSettings = new FilterSettings();
	private final PreferenceStore preferences = new PreferenceStore();

	@BeforeAll
	static void createRepository(@TempDir Path tmp) throws Exception {
		dir = tmp;
		repo = TestRepos.create(tmp, 20);
		display = Display.getDefault();
	}

	@AfterEach
	void closeShell() {
		// open overwrites the shell field, so only the last shell a test opened is disposed here.
		shell.dispose();
	}

	private HistoryPanel open(Path root) throws DiffException {
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		final Repository repository = new Repository(root);
		final HistoryPanel panel = new HistoryPanel(repository, new Images(), new Theme("branches"), new Fonts(), filterSettings, preferences, new RepositoryContext(), shell);
		// The snapshot is read with the current filter mode, so a test that changes filterSettings
		// has to read and refresh again, as the filter test does.
		panel.refreshIfRequested(RepoSnapshot.read(repository, filterSettings.mode()), true);
		shell.open();
		return panel;
	}

	private static List<String> texts(HistoryPanel panel) {
		final List<String> texts = new ArrayList<>();
		for (var item : ((Table) panel.getControl()).getItems()) {
			// strip drops outer padding only, so the double spaces inside a row such as "main  ↑1
			// ↓0" stay part of the compared text.
			texts.add(item.getText().strip());
		}
		return texts;
	}

	@Test
	void showsSortedRefsWithTheUpstreamPairAndAttachedCommits() throws Exception {
		final HistoryPanel panel = open(repo);
		// The HEAD branch row and its origin/main row come first, then a "• Local only" row, then
		// the other local branches, the remote-tracking branches and the v1 names, each run in
		// name order.
		assertEquals(List.of("[HEAD] main  \u21911 \u21930", "\u21b3 origin/main  \u21911 \u21930", "\u2022 Local only", "feature", "side", "topic",
				"origin/feature", "origin/main", "origin/side", "origin/topic", "v1", "v1-final", "v1-rc1"), texts(panel));
		// The first row starts out selected.
		assertEquals(0, ((Table) panel.getControl()).getSelectionIndex());
		final Path empty = Files.createDirectories(dir.resolve("empty"));
		TestRepos.git(empty, "init", "-q");
		// Disposed here by hand because the open call below replaces the shell field, and
		// closeShell would only dispose the newer shell.
		shell.dispose();
		final HistoryPanel emptyPanel = open(empty);
		assertEquals(List.of(), texts(emptyPanel));
		// With no rows, the table hosts a Label child that carries the hint text.
		assertEquals("This repository has\nno local branches yet.", ((Label) ((Table) emptyPanel.getControl()).getChildren()[0]).getText());
	}

	@Test
	void reportsTheSelectionAndSelectsBranchesByName() throws Exception {
		final HistoryPanel panel = open(repo);
		((Table) panel.getControl()).setSelection(1);
		final SelectionSummary pair = panel.collectSelection();
		assertEquals("[origin/main]", pair.remoteBranches().toString());
		assertTrue(pair.hasRemoteTracking());
		final List<String> calls = new ArrayList<>();
		// The callback runs only when the branch is found, so it runs once here; the missing ref
		// returns false and leaves calls at one entry.
		assertTrue(panel.selectBranchIfPresent(RefName.parse("refs/heads/side"), () -> calls.add("header")));
		assertEquals(List.of("header"), calls);
		assertEquals("[side]", panel.collectSelection().localBranches().toString());
		assertFalse(panel.selectBranchIfPresent(RefName.parse("refs/heads/missing"), () -> calls.add("missing")));
		assertEquals(1, calls.size());
	}

	@Test
	void filterPopupSetsTheModeAndRefreshes() throws Exception {
		final HistoryPanel panel = open(repo);
		final List<String> announced = new ArrayList<>();
		// Records each preference key that is announced, so the test can check that exactly one
		// settings change is reported.
		preferences.addListener("settings.preferences", announced::add);
		final Menu menu = new Menu(shell);
		// Fills a real SWT menu so item texts and radio states can be read back; " *" marks the
		// selected item, which is "Show All Commits" by default.
		panel.createPopupProvider().createPopup().fill(new MenuBuilder(menu));
		final List<String> labels = new ArrayList<>();
		for (MenuItem item : menu.getItems()) {
			labels.add(item.getText() + (item.getSelection() ? " *" : ""));
		}
		assertEquals(List.of("Don't Show Commits", "Show All Commits *", "Show 'My' Commits (involving me)", "Show 'My' and Unassigned Commits"), labels);
		// Choosing the first item sets NONE on the shared filterSettings; the test then reads a
		// new snapshot with that mode itself before checking the rows.
		menu.getItem(0).notifyListeners(SWT.Selection, new Event());
		assertEquals(FilterMode.NONE, filterSettings.mode());
		assertEquals(List.of("settings.preferences"), announced);
		panel.refreshIfRequested(RepoSnapshot.read(new Repository(repo), filterSettings.mode()), true);
		assertFalse(texts(panel).contains("\u2022 Local only"));
	}

	@Test
	void dragHoverRevealsTheTargetAndDoubleClickOpensRows() throws Exception {
		final HistoryPanel panel = open(repo);
		final List<Object> hovered = new ArrayList<>();
		final List<Object> opened = new ArrayList<>();
		final RowResolver resolver = new RowResolver() {
			@Override
			public void open(List rows) {
				opened.addAll(rows);
			}

			@Override
			public List collect(List rows, DragInfo info, int sourceIndex, int targetDepth) {
				return rows;
			}

			@Override
			public boolean canSelect(RefName option) {
				return true;
			}
		};
		// A drag state with source and target at row 0, so the hover handler sees a drag in
		// progress.
		final ViewState dragging = () -> new DragState(new DragState.Source(0), new DragState.Target(0));
		final RowHoverHandler hover = new RowHoverHandler(panel, resolver, hovered::add, dragging, () -> false);
		final List rows = panel.graphTable.rows();
		// The first move over row 3 returns 0 and reveals nothing; a second move on the same row
		// after the 350 ms sleep reveals the commit id of that row's ref target.
		assertEquals(0, hover.onMouseMove(rows, 3, 10, 10));
		Thread.sleep(350);
		hover.onMouseMove(rows, 3, 10, 10);
		assertEquals(List.of(((HistoryRow) rows.get(3)).ref.target().id()), hovered);
		// Row 2 is the "• Local only" row and yields empty transfer data; row 3 is feature and
		// yields its full ref name.
		assertEquals(TransferData.EMPTY, hover.buildTransferData(List.of(rows.get(2)), 0));
		assertEquals("refs/heads/feature", hover.buildTransferData(List.of(rows.get(3)), 0).items().getFirst().option().getName());
		// Once the interactions are installed, a DefaultSelection event on the selected row 3
		// passes that row to the resolver's open.
		panel.installInteractions(resolver, hovered::add, dragging, () -> false);
		final Table table = (Table) panel.getControl();
		table.setSelection(3);
		table.notifyListeners(SWT.DefaultSelection, new Event());
		assertEquals(List.of(rows.get(3)), opened);
	}
}

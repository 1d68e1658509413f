package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkingTreeDiffPanelTest {
	/**
	 * A five-line function long enough to be detected as a moved block.
	 */
	private static final String MOVED = "int total(int a, int b) {\n  int sum = a + b;\n  log(\"sum\", sum);\n  return sum * 2 + 1;\n}\n";

	@TempDir
	Path repo;
	private Display display;
	private Shell shell;
	private WorkingTreeDiffPanel panel;
	/**
	 * Repository locations reported by the panel's load callback; setup and the file-switching
	 * tests wait on its size.
	 */
	private final List<RepoLocation> loaded = new ArrayList<>();

	@BeforeEach
	void open() throws Exception {
		git("init", "-q");
		Files.writeString(repo.resolve("f.c"), lines(1, 5) + MOVED + lines(6, 40));
		git("add", "f.c");
		git("commit", "-q", "-m", "c");
		Files.writeString(repo.resolve("f.c"), lines(1, 2) + "changed 3\n" + lines(4, 5) + lines(6, 30) + MOVED + lines(31, 35) + lines(38, 40)
			+ "\t\tan indented line that is long enough to wrap in a narrow pane, an indented line that is long enough to wrap\n");
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(900, 500);
		// The callback receives location, status and a flag, and records only the location.
		panel = new WorkingTreeDiffPanel(shell, new DiffHelper(new DiffTools(), new Theme("changes")), (location, status, full) -> loaded.add(location));
		shell.open();
		panel.show(new RepoLocation(repo), "f.c", false);
		// Dispatches events for up to ten seconds, sleeping when the queue is empty, until the
		// callback fires; the assertion then fails if it never fired or fired more than once.
		long end = System.currentTimeMillis() + 10000;
		while (loaded.isEmpty() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		assertEquals(List.of(new RepoLocation(repo)), loaded);
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	/**
	 * Same helper as in the model test: fixed identity via -c, output discarded, nonzero exit
	 * fails.
	 */
	private void git(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=t", "-c", "user.email=t@t"));
		command.addAll(List.of(args));
		assertEquals(0, new ProcessBuilder(command).directory(repo.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
	}

	private static String lines(int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i <= to; i++) {
			sb.append("line ").append(i).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Depends on the panel's private fields being named exactly left and right.
	 */
	private DiffTextView view(Side side) throws Exception {
		java.lang.reflect.Field field = WorkingTreeDiffPanel.class.getDeclaredField(side.isLeft() ? "left" : "right");
		field.setAccessible(true);
		return (DiffTextView)field.get(panel);
	}

	/**
	 * Returns the first display row starting with the prefix, or -1 when none does.
	 */
	private static int lineOf(StyledText text, String prefix) {
		for (int i = 0; i < text.getLineCount(); i++) {
			if (text.getLine(i).startsWith(prefix)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	void showsBothSidesWithTheirChangeColours() throws Exception {
		ColorScheme colors = new ColorScheme();
		StyledText left = view(Side.LEFT).styledText;
		StyledText right = view(Side.RIGHT).styledText;
		assertEquals("line 3", left.getLine(2));
		assertEquals("changed 3", right.getLine(2));
		assertEquals(colors.getModifiedColor(true), right.getLineBackground(2));
		assertTrue(List.of(colors.getMovedColor(false), colors.getMovedColor(true)).contains(left.getLineBackground(lineOf(left, "int total"))));
		assertEquals(colors.getAddedColor(true), right.getLineBackground(lineOf(right, "\t\tan indented")));
		// Rows outside any block have no background, including the row just after each removed,
		// added or moved-away block.
		assertNull(right.getLineBackground(0));
		assertNull(right.getLineBackground(lineOf(right, "line 38")), "after lines removed");
		assertNull(left.getLineBackground(lineOf(left, "line 31")), "after lines added");
		assertNull(right.getLineBackground(lineOf(right, "line 6")), "after lines moved away");
		assertTrue(right.getLeftMargin() > 10, "gutter");
		// The provider's colour for a block found with blockAt is checked against the ColorScheme
		// for each kind of change.
		ChangeColorProvider annotations = new ChangeColorProvider(view(Side.RIGHT), Side.RIGHT, colors);
		TextContent model = view(Side.RIGHT).diffModel;
		assertEquals(colors.getModifiedColor(), annotations.getColor(model.blockAt(2, ColumnKey.at), colors.getLinkColor()));
		assertEquals(colors.getAddedColor(), annotations.getColor(model.blockAt(lineOf(right, "\t\tan indented"), ColumnKey.at), colors.getLinkColor()));
		assertEquals(colors.getRemovedColor(), annotations.getColor(view(Side.LEFT).diffModel.blockAt(lineOf(left, "line 36"), ColumnKey.at), colors.getLinkColor()));
		assertEquals(colors.getRemovedColor(true), left.getLineBackground(lineOf(left, "line 36")));
		assertEquals(colors.getModifiedColor(), annotations.getColor(model.blockAt(lineOf(right, "int total"), ColumnKey.at), colors.getLinkColor()),
		             "an added block of moved lines counts as modified");

		// Scrolls the right side; after events run for half a second, the left top row must hold
		// the same text line.
		right.setTopIndex(lineOf(right, "line 12"));
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end) {
			display.readAndDispatch();
		}
		assertEquals(lineOf(left, "line 12"), left.getTopIndex(), "the other side follows");
	}

	@Test
	void foldsUnchangedLinesAndAClickOnAFoldExpandsIt() throws Exception {
		panel.setFolding(true);
		StyledText right = view(Side.RIGHT).styledText;
		TextContent model = view(Side.RIGHT).diffModel;
		int row = 0;
		// Finds the first folded row on the right; its count is the number of file lines it hides.
		while (!(model.itemAt(row) instanceof FoldedLines)) {
			row++;
		}
		FoldedLines folded = (FoldedLines)model.itemAt(row);
		String after = right.getLine(row + 1);
		assertTrue(folded.count > 10);
		int lines = right.getLineCount();
		org.eclipse.swt.widgets.Event click = new org.eclipse.swt.widgets.Event();
		click.button = 1;
		// Clicks 20 pixels past the left margin on the fold row to expand it.
		click.x = right.getLeftMargin() + 20;
		click.y = right.getLinePixel(row) + 2;
		right.notifyListeners(org.eclipse.swt.SWT.MouseDown, click);
		// The fold row is replaced by count lines, so the total grows by count - 1, and the text
		// after it moves from row + 1 to row + count.
		assertEquals(lines + folded.count - 1, right.getLineCount());
		assertEquals(row + folded.count, lineOf(right, after));
	}

	@Test
	void goesToTheNextAndPreviousChange() throws Exception {
		StyledText right = view(Side.RIGHT).styledText;
		// With this property set, the first call only focuses the right side and leaves the caret
		// at 0; it is cleared at once so later calls navigate.
		System.setProperty("changes.gotoNextPrev.justFocus", "true");
		panel.goToChange(true);
		System.clearProperty("changes.gotoNextPrev.justFocus");
		assertTrue(right.isFocusControl());
		assertEquals(0, right.getCaretOffset(), "just focused");
		// Moving focus to the parent makes the next call jump to the first change, which lands on
		// a DiffLine row.
		right.getParent().setFocus();
		panel.goToChange(true);
		assertTrue(right.isFocusControl());
		int first = right.getLineAtOffset(right.getCaretOffset());
		assertInstanceOf(DiffLine.class, view(Side.RIGHT).diffModel.itemAt(first));
		panel.goToChange(true);
		int second = right.getLineAtOffset(right.getCaretOffset());
		assertTrue(second > first);
		panel.goToChange(false);
		assertEquals(first, right.getLineAtOffset(right.getCaretOffset()));
	}

	@Test
	void aMoveLinkShowsTheOtherSide() throws Exception {
		StyledText left = view(Side.LEFT).styledText;
		StyledText right = view(Side.RIGHT).styledText;
		int line = lineOf(left, "int total");
		org.eclipse.swt.widgets.Event click = new org.eclipse.swt.widgets.Event();
		click.button = 1;
		// The click goes 12 pixels inside the right edge of the left client area, on the first row
		// of the moved function.
		click.x = left.getClientArea().width - 12;
		click.y = left.getLinePixel(line) + 2;
		left.notifyListeners(org.eclipse.swt.SWT.MouseDown, click);
		Point selection = right.getSelection();
		assertEquals(lineOf(right, "int total"), right.getLineAtOffset(selection.x));
		// The selection on the right starts at the function's first row and ends beyond its
		// closing-brace row.
		assertTrue(right.getLineAtOffset(selection.y) > lineOf(right, "}"));
	}

	@Test
	void wrappedLinesAreIndentedToTheirLeadingWhiteSpace() throws Exception {
		panel.setWordWrap(true);
		StyledText right = view(Side.RIGHT).styledText;
		display.readAndDispatch();
		int line = lineOf(right, "\t\tan indented");
		int start = right.getOffsetAtLine(line);
		// x of the first character after the two leading tabs; the loop below finds the first
		// offset drawn on a lower row.
		int first = right.getLocationAtOffset(start + 2).x;
		int wrapped = -1;
		int y = right.getLocationAtOffset(start).y;
		for (int offset = start + 3; offset < start + right.getLine(line).length(); offset++) {
			Point location = right.getLocationAtOffset(offset);
			if (location.y > y) {
				wrapped = location.x;
				break;
			}
		}
		assertTrue(wrapped > 0, "the line wraps");
		// Continuation rows start one line height further right than the text after the
		// indentation, e.g. 40 plus a 16-pixel height gives 56.
		assertEquals(first + right.getLineHeight(), wrapped);
	}

	@Test
	void typingIntoTheWorkingTreeSideSavesTheFileAndRebuildsTheBlocks() throws Exception {
		StyledText right = view(Side.RIGHT).styledText;
		// The panel's private model is read so block counts can be compared before and after
		// typing.
		WorkingTreeChangesModel model = (WorkingTreeChangesModel)field("model");
		int blocks = ((ComputedContents)model.getContents()).changeBlocks.size();
		int start = right.getOffsetAtLine(lineOf(right, "changed 3"));
		right.setSelection(start, start + "changed 3".length());
		// Each KeyDown carries only a character; the first replaces the selected "changed 3", the
		// rest insert after it.
		for (char c : "line 3".toCharArray()) {
			org.eclipse.swt.widgets.Event key = new org.eclipse.swt.widgets.Event();
			key.character = c;
			right.notifyListeners(org.eclipse.swt.SWT.KeyDown, key);
		}
		// Each keystroke writes the file: the first five lines are back to their committed form.
		assertTrue(Files.readString(repo.resolve("f.c")).startsWith(lines(1, 5)));
		assertEquals(blocks - 1, ((ComputedContents)model.getContents()).changeBlocks.size());
		assertEquals("line 3", right.getLine(2));
		assertNull(right.getLineBackground(2));
		// The caret sits just after the typed text.
		assertEquals(start + "line 3".length(), right.getCaretOffset());

		// A second file with CRLF endings; Enter after "a" must insert a CRLF, not a bare LF.
		Files.writeString(repo.resolve("g.txt"), "a\r\nb\r\n");
		panel.show(new RepoLocation(repo), "g.txt", false);
		dispatchUntil(() -> loaded.size() > 1);
		right.setCaretOffset(1);
		org.eclipse.swt.widgets.Event enter = new org.eclipse.swt.widgets.Event();
		enter.character = org.eclipse.swt.SWT.CR;
		right.notifyListeners(org.eclipse.swt.SWT.KeyDown, enter);
		assertEquals("a\r\n\r\nb\r\n", Files.readString(repo.resolve("g.txt")));
	}

	private Object field(String name) throws Exception {
		java.lang.reflect.Field field = WorkingTreeDiffPanel.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(panel);
	}

	/**
	 * Pumps events for up to ten seconds, then asserts the condition so a timeout fails the test.
	 */
	private void dispatchUntil(java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	void theSelectedSideGetsTheNextChange() throws Exception {
		StyledText left = view(Side.LEFT).styledText;
		// A synthetic FocusIn on the left makes it the selected side, so navigation moves the left
		// caret and leaves the right caret at 0.
		left.notifyListeners(org.eclipse.swt.SWT.FocusIn, new org.eclipse.swt.widgets.Event());
		assertEquals(Side.LEFT, panel.sideSelection.getSide());
		panel.goToChange(true);
		int line = left.getLineAtOffset(left.getCaretOffset());
		assertTrue(line > 0);
		assertInstanceOf(DiffLine.class, view(Side.LEFT).diffModel.itemAt(line));
		assertEquals(0, view(Side.RIGHT).styledText.getCaretOffset());
	}

	@Test
	void anotherFileResetsIgnoreWhitespaceIfTheSettingSaysSo() throws Exception {
		org.eclipse.swt.widgets.ToolItem ignore = (org.eclipse.swt.widgets.ToolItem)field("ignoreWhitespace");
		WorkingTreeChangesModel model = (WorkingTreeChangesModel)field("model");
		Files.writeString(repo.resolve("g.txt"), "g\n");
		String shown = "f.c";
		// Runs with the reset setting off, then on; shown alternates between f.c and g.txt so each
		// round switches to a different file.
		for (boolean reset : new boolean[] {false, true}) {
			ignore.setSelection(true);
			// Selecting the button in code fires no event, so a Selection event is sent to apply
			// IgnoreAll.
			ignore.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
			dispatchUntil(() -> model.getWhitespaceMode() == WhitespaceMode.IgnoreAll);
			System.setProperty("changes.autoResetIgnoreWhitespace", String.valueOf(reset));
			try {
				panel.show(new RepoLocation(repo), shown, false);
				// Showing the file already shown keeps the selection regardless of the setting.
				assertTrue(ignore.getSelection(), "the same file keeps it");
				int count = loaded.size();
				shown = shown.equals("f.c") ? "g.txt" : "f.c";
				panel.show(new RepoLocation(repo), shown, false);
				// Waits until at least two further load callbacks have arrived after count was
				// taken.
				dispatchUntil(() -> loaded.size() > count + 1);
			}
			finally {
				// Cleared in finally so the setting cannot leak into later tests when an assertion
				// fails.
				System.clearProperty("changes.autoResetIgnoreWhitespace");
			}
			// With reset off, the button and IgnoreAll survive the file switch; with reset on,
			// both return to off and None.
			assertEquals(!reset, ignore.getSelection());
			assertEquals(reset ? WhitespaceMode.None : WhitespaceMode.IgnoreAll, model.getWhitespaceMode());
		}
	}
}

/*
 * Tests WorkingTreeChangesModel against a real git repository created in a JUnit temporary
 * directory. Each test commits one file through the git command line, then rewrites it or adds
 * other files. It loads a path with the index flag false or true, which compares the working tree
 * with the committed or the staged text, and checks the resulting ComputedContents. Change blocks
 * are flattened to one string by blocks(), so their display-line ranges compare in a single
 * assertion. Further tests cover whitespace modes, folding, move detection, and line replacement
 * that writes the file back to disk.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorkingTreeChangesModelTest {
	@TempDir
	Path repo;

	/**
	 * Passes a fixed user name and email with -c so commits work without any global git
	 * configuration; standard output is discarded and a nonzero exit status fails the test.
	 */
	private void git(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=t", "-c", "user.email=t@t"));
		command.addAll(List.of(args));
		assertEquals(0, new ProcessBuilder(command).directory(repo.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
	}

	/**
	 * Each test calls this first: it initialises the repository, commits the one file and returns
	 * a fresh model built from new DiffTools with ThreadChecker.NONE.
	 */
	private WorkingTreeChangesModel commit(String name, String text) throws Exception {
		git("init", "-q");
		Files.writeString(repo.resolve(name), text);
		git("add", name);
		git("commit", "-q", "-m", "c");
		DiffTools tools = new DiffTools();
		return new WorkingTreeChangesModel(tools.moveComputer, tools.comparison, ThreadChecker.NONE);
	}

	/**
	 * The boolean from load is dropped here; the helper returns whatever the model holds as
	 * current contents afterwards.
	 */
	private static ComputedContents load(WorkingTreeChangesModel model, Path repo, String name, boolean index) throws Exception {
		model.load(repo, name, index, CancelToken.NONE);
		return model.getCurrentContents();
	}

	/**
	 * Encodes each block as "type leftStart-leftEnd:rightStart-rightEnd;", e.g. "added 5-5:4-6;";
	 * an empty block list gives an empty string.
	 */
	private static String blocks(ComputedContents contents) {
		StringBuilder sb = new StringBuilder();
		for (ChangeBlock b : contents.changeBlocks) {
			sb.append(b.getType()).append(' ').append(b.getLeftStart()).append('-').append(b.getLeftEnd())
				.append(':').append(b.getRightStart()).append('-').append(b.getRightEnd()).append(';');
		}
		return sb.toString();
	}

	private static String lines(int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i <= to; i++) {
			sb.append("line ").append(i).append('\n');
		}
		return sb.toString();
	}

	@Test
	void comparesTheWorkingTreeFileWithHeadOrTheIndex() throws Exception {
		WorkingTreeChangesModel model = commit("f.txt", "a\nb\nc\nd\ne\n");
		// Against the commit, "b" gains a word, "new" is inserted and "e" is removed.
		Files.writeString(repo.resolve("f.txt"), "a\nb x\nc\nnew\nd\n");
		ComputedContents contents = load(model, repo, "f.txt", false);
		// display lines: each change is closed by a DiffLine meta line; the removed "e" leaves an empty right range
		assertEquals("modified 1-3:1-3;added 5-5:4-6;removed 6-8:8-8;", blocks(contents));
		assertEquals("b\n", contents.leftContents.getLine(1));
		assertEquals(LineKind.meta, contents.leftContents.kindAt(2));
		assertInstanceOf(DiffLine.class, contents.rightContents.itemAt(5));
		int[] marker = (int[])contents.rightContents.getMarkersAt(1).get(0);
		assertEquals("x", "b x".substring(marker[0] + 1, marker[1]));
		assertEquals(3, contents.rightContents.rightIndex(4));
		// Loading the same path and mode again with no file change returns false.
		assertFalse(model.load(repo, "f.txt", false, CancelToken.NONE), "unchanged sides are not recomputed");

		// After staging, the working tree differs from the index only by the trailing "last", so
		// the index comparison yields that single addition.
		git("add", "f.txt");
		Files.writeString(repo.resolve("f.txt"), "a\nb x\nc\nnew\nd\nlast\n");
		assertEquals("added 6-6:5-7;", blocks(load(model, repo, "f.txt", true)));
		assertTrue(load(model, repo, "f.txt", true).rightWritable);
	}

	@Test
	void readsMissingBinaryAndCrLfSides() throws Exception {
		WorkingTreeChangesModel model = commit("f.txt", "x\n");
		// An untracked file with no final newline has no left side; its two lines plus the closing
		// meta line give the right range 0-3.
		Files.writeString(repo.resolve("new.txt"), "one\ntwo");
		ComputedContents added = load(model, repo, "new.txt", false);
		assertFalse(added.input.left.exists());
		assertEquals("added 0-0:0-3;", blocks(added));
		assertEquals(LineEnding.NONE, added.input.left.lineEnding);

		// The content includes a zero byte; the loaded contents are flagged binary and carry no
		// change blocks.
		Files.write(repo.resolve("bin"), new byte[] {1, 0, 2});
		ComputedContents binary = load(model, repo, "bin", false);
		assertTrue(binary.binary);
		assertTrue(binary.changeBlocks.isEmpty());

		Files.writeString(repo.resolve("f.txt"), "x\r\ny\r\n");
		ComputedContents crlf = load(model, repo, "f.txt", false);
		assertEquals(LineEnding.CRLF, crlf.input.right.lineEnding);
		assertEquals("modified 0-2:0-3;", blocks(crlf));
		// Mixing LF and CRLF endings in one file sets a non-editable reason.
		Files.writeString(repo.resolve("f.txt"), "x\ny\r\n");
		assertNotNull(load(model, repo, "f.txt", false).input.nonEditableReason);
	}

	@Test
	void whitespaceModesRecomputeTheBlocks() throws Exception {
		WorkingTreeChangesModel model = commit("f.txt", "a b\nc\nd\n");
		Files.writeString(repo.resolve("f.txt"), "a  b  \nc\nD\n");
		assertEquals("modified 0-2:0-2;modified 3-5:3-5;", blocks(load(model, repo, "f.txt", false)));
		assertTrue(model.setWhitespaceMode(WhitespaceMode.IgnoreTrailing));
		assertEquals("modified 0-2:0-2;modified 3-5:3-5;", blocks(model.getCurrentContents()));
		assertTrue(model.setWhitespaceMode(WhitespaceMode.IgnoreAll));
		ComputedContents contents = model.getCurrentContents();
		assertEquals("modified 2-4:2-4;", blocks(contents));
		// Columns of "a  b  ": the two inner and the two trailing spaces are styled IGNORED, the
		// letters PLAIN.
		assertArrayEquals(new ColumnStyle[] {ColumnStyle.PLAIN, ColumnStyle.IGNORED, ColumnStyle.IGNORED, ColumnStyle.PLAIN, ColumnStyle.IGNORED, ColumnStyle.IGNORED},
		                  contents.rightContents.columnsAt(0));
		// Setting the mode already in force returns false.
		assertFalse(model.setWhitespaceMode(WhitespaceMode.IgnoreAll));
	}

	@Test
	void foldsUnchangedLinesOutsideTheContextAndExpandsThem() throws Exception {
		WorkingTreeChangesModel model = commit("f.txt", lines(1, 20));
		Files.writeString(repo.resolve("f.txt"), lines(1, 20).replace("line 10\n", "line ten\n"));
		ComputedContents full = load(model, repo, "f.txt", false);
		model.setEnabled(true);
		ComputedContents folded = model.getCurrentContents();
		SideContents right = folded.rightContents;
		FoldedLines before = (FoldedLines)right.itemAt(0);
		assertEquals(6, before.count);
		assertEquals("line 7\n", right.getLine(1));
		// One fold, three context lines, the changed line and its meta line, three context lines,
		// one fold: ten display lines.
		assertEquals(1 + 3 + 2 + 3 + 1, right.getLineCount());
		assertEquals("modified 4-6:4-6;", blocks(folded));

		assertTrue(model.editContents(folded, DiffSide.right, before.fromCell, 2));
		assertEquals("line 2\n", model.getCurrentContents().rightContents.getLine(1));
		// full was replaced as current contents when folding was enabled, so editing it is
		// refused.
		assertFalse(model.editContents(full, DiffSide.right, 0, 0), "only the current contents can be edited");
	}

	@Test
	void detectsAMovedBlock() throws Exception {
		String moved = "int total(int a, int b) {\n  int sum = a + b;\n  log(\"sum\", sum);\n  return sum * 2 + 1;\n}\n";
		WorkingTreeChangesModel model = commit("f.c", lines(1, 5) + moved + lines(6, 20));
		Files.writeString(repo.resolve("f.c"), lines(1, 5) + lines(6, 15) + moved + lines(16, 20));
		ComputedContents contents = load(model, repo, "f.c", false);
		assertEquals(1, contents.moves.size());
		ChangeBlock removed = contents.changeBlocks.getFirst();
		MoveSpan span = removed.spanAt(5, Side.LEFT);
		assertTrue(span.isMoved());
		MoveTarget target = (MoveTarget)span.getStyleSource();
		assertEquals("int total(int a, int b) {\n", contents.rightContents.getLine(target.fromLine));
	}

	@Test
	void replacingLinesSavesTheFileAndRebuildsTheBlocks() throws Exception {
		WorkingTreeChangesModel model = commit("f.txt", "a\nb\nc\n");
		Files.writeString(repo.resolve("f.txt"), "a\nB\nc\nd\n");
		assertEquals(2, load(model, repo, "f.txt", false).changeBlocks.size());
		// The range is end-exclusive: [1, 2) replaces only "B", leaving the appended "d" as the
		// only block.
		assertTrue(model.replaceLines(1, 2, List.of("b\n"), CancelToken.NONE));
		assertEquals("a\nb\nc\nd\n", Files.readString(repo.resolve("f.txt")));
		assertEquals("added 4-4:3-5;", blocks(model.getCurrentContents()));
		Files.writeString(repo.resolve("f.txt"), "\uFEFFa\nB\n");
		load(model, repo, "f.txt", false);
		assertTrue(model.replaceLines(1, 2, List.of("b\n"), CancelToken.NONE));
		assertEquals("\uFEFFa\nb\n", Files.readString(repo.resolve("f.txt")), "the BOM is kept");
	}

	@Test
	void replacingAtTheEndOfTheTextOrOfANewFileSelectsTheReplacedRange() throws Exception {
		WorkingTreeChangesModel model = commit("f.txt", "a\nb\nc\n");
		Files.writeString(repo.resolve("f.txt"), "a\nB\nc\nd\n");
		load(model, repo, "f.txt", false);
		// An empty range at index 4, the line count, appends after the last line.
		assertTrue(model.replaceLines(4, 4, List.of("e\n"), CancelToken.NONE));
		assertEquals("a\nB\nc\nd\ne\n", Files.readString(repo.resolve("f.txt")));
		ComputedContents appended = model.getCurrentContents();
		assertEquals(2, appended.changeBlocks.size());
		assertEquals("{3, 4}", appended.displayState.getSelection(Side.RIGHT).toString(), "the added block and the new line");
		// [3, 5) removes "d" and "e", leaving only the "B" block.
		assertTrue(model.replaceLines(3, 5, List.of(), CancelToken.NONE));
		assertEquals("a\nB\nc\n", Files.readString(repo.resolve("f.txt")));
		assertEquals(1, model.getCurrentContents().changeBlocks.size());

		Files.writeString(repo.resolve("new.txt"), "one\ntwo\n");
		load(model, repo, "new.txt", false);
		// On a file with no committed side, [0, 1) replaces "one" with two lines.
		assertTrue(model.replaceLines(0, 1, List.of("1\n", "1.5\n"), CancelToken.NONE));
		assertEquals("1\n1.5\ntwo\n", Files.readString(repo.resolve("new.txt")));
	}

	@Test
	void aReplaceRediffsTheTouchedBlockUpToTheLengthLimit() throws Exception {
		WorkingTreeChangesModel model = commit("f.txt", "a\nb\nc\nd\ne\nf\ng\n");
		Files.writeString(repo.resolve("f.txt"), "a\nX\nY\nZ\ne\nf\nG\n");
		ComputedContents c = load(model, repo, "f.txt", false);
		List<String> lines = List.of("B\n", "c\n", "D\n");
		// Calls the static replace directly with [1, 4) on the right, so the final argument, the
		// length limit, can be varied: 100 here, 2 below.
		ReplaceResult rediffed = ReplaceResult.replaceLines(c.diffState, c.bindings, 1, 4, lines, c.model, Side.RIGHT,
		                                                    c.displayState, false, FilterMode.ALL, false, 100);
		// Within the limit the touched block is diffed again: unchanged "c" splits it, leaving
		// blocks at 1 and 3; "G" at 6 is untouched.
		assertEquals("[[1-1 : 1-1], [3-3 : 3-3], [6-6 : 6-6]]", rediffed.getModel().getBlocks().toString());
		assertEquals(List.of("a\n", "B\n", "c\n", "D\n", "e\n", "f\n", "G\n"), rediffed.getDiffState().getTexts(Side.RIGHT));
		ReplaceResult whole = ReplaceResult.replaceLines(c.diffState, c.bindings, 1, 4, lines, c.model, Side.RIGHT,
		                                                 c.displayState, false, FilterMode.ALL, false, 2);
		// The three-line block exceeds the limit of 2 and stays whole as 1-3.
		assertEquals("[[1-3 : 1-3], [6-6 : 6-6]]", whole.getModel().getBlocks().toString());
	}
}

/*
 * load points the model at a repository and builds a reader whose left side is a git object,
 * fetched by running git show, and whose right side is the file on disk; the base class then
 * reloads and compares them. replaceLines edits the right side in memory, writes the result to
 * that file and hands the new input to saveContents. createSideInfo links only the right side to a
 * file, and replaceLines gives up without one, so the repository stored by load is what lets an
 * edit be saved.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// The Changes view's model: a working-tree file against its version at HEAD or in the index, read with git.
final class WorkingTreeChangesModel extends AbstractChangesModel {
	private static final FilterFactory NO_FILTER = (source, options) -> null;
	private static final int MAX_WORD_DIFF_LENGTH = 10_000;

	/**
	 * Volatile, so the root stored by load is seen by createSideInfo even when another thread runs
	 * it.
	 */
	@Nullable
	private volatile Path repository;

	WorkingTreeChangesModel(@NotNull MoveComputer moveComputer, @NotNull ComparisonContext context, @NotNull ThreadChecker threadChecker) {
		super(List.of(), moveComputer, context, threadChecker);
	}

	// Reads both sides (null repository: clears) and recomputes; false if nothing changed.
	boolean load(@Nullable Path repository, @NotNull String path, boolean index, @NotNull CancelToken cancelToken)
		throws IOException, CancelledException {
		this.repository = repository;
		// The left object is ":" + path for the index version or "HEAD:" + path for the committed
		// one, e.g. "HEAD:src/A.java"; both sides share one display path.
		ContentsReader reader = repository == null ? null : ignoreFilter -> createContents(
			NO_FILTER, new GitSource(repository, (index ? ":" : "HEAD:") + path), new DiskSource(repository.resolve(path)),
			new FilePath(Path.of(path)), new FilePath(Path.of(path)), null, null, null, null, null, null, false, true, cancelToken,
			ContentsInput::new, ignoreFilter);
		return reloadContents(reader, Bindings.EMPTY, null, false, false, cancelToken);
	}

	// Replaces the lines [from, to) of the working-tree side, saves the file and recomputes.
	boolean replaceLines(int from, int to, @NotNull List<String> lines, @NotNull CancelToken cancelToken)
		throws IOException, CancelledException {
		ComputedContents old = getCurrentContents();
		// Without contents or a file behind the right side there is nothing to write, so false.
		if (old == null || old.rightSideInfo == null) {
			return false;
		}
		ContentsInput input = old.input;
		// ReplaceResult gets the state from rawState, which adds the final separator-less line it
		// expects.
		ReplaceResult replaced = ReplaceResult.replaceLines(rawState(old.diffState), old.bindings, from, to, lines, old.model,
		                                                    Side.RIGHT, old.displayState, old.configuration.enabled,
		                                                    old.configuration.filter, true, MAX_WORD_DIFF_LENGTH);
		// The raw lines keep their separators, so joining them with nothing between gives the
		// file's text.
		String text = String.join("", replaced.getDiffState().getTexts(Side.RIGHT));
		// The old file is read before it is overwritten: a UTF-8 byte order mark it had is written
		// back, and other charsets never get one.
		boolean bom = input.rightCharset == StandardCharsets.UTF_8 && BomDetector.hasUtf8Bom(Files.readAllBytes(old.rightSideInfo.file));
		Files.writeString(old.rightSideInfo.file, (bom ? "\uFEFF" : "") + text, input.rightCharset);
		TextLines newLines = LoadedText.split(text);
		SideText right = new SideText(newLines, input.rightCharset, LoadedText.Status.TEXT, false, LineEnding.of(newLines));
		// Only the right text and its line ending change; every other input field is copied.
		ContentsInput newInput = new ContentsInput(input.left, right, input.leftEditable, input.rightEditable,
		                                           input.nonEditableReason, input.leftPath, input.rightPath,
		                                           input.leftSeparator, input.rightSeparator, input.leftType, right.lineEnding,
		                                           input.leftContentType, input.rightContentType, input.ignoreFilter);
		// The selection after the replace carries over to the display that saveContents builds.
		BitSet selection = replaced.getDisplayState().getSelection(Side.RIGHT);
		return saveContents(newInput, old.bindings, old.configuration.whitespaceMode,
		                    (state, display) -> display.withSelection(selection, Side.RIGHT), old, cancelToken) != null;
	}

	// The state as ReplaceResult reads it: each side's raw lines end with a line without separator (an empty one after
	// a final line separator or for an empty text).
	private static SideDiffState rawState(@NotNull SideDiffState state) {
		TextLines[] texts = new TextLines[2];
		ColumnStyle[][][] columns = new ColumnStyle[2][][];
		List[][] markers = new List[2][];
		for (Side side : Side.values()) {
			List<String> lines = new ArrayList<>(state.getTexts(side));
			// Example: ["a\n", "b\n"] gains "" at its end, ["a\n", "b"] stays as it is, and an
			// empty text becomes [""].
			if (lines.isEmpty() || !TextUtil.getLineSeparator(lines.getLast()).isEmpty()) {
				lines.add("");
			}
			int i = side.getIndex();
			texts[i] = TextLines.of(lines);
			columns[i] = new ColumnStyle[lines.size()][];
			markers[i] = new List[lines.size()];
			for (int line = 0; line < lines.size(); line++) {
				ColumnStyle[] lineColumns = state.getColumns(line, side);
				// Lines without column styles get an empty array instead of null.
				columns[i][line] = lineColumns != null ? lineColumns : new ColumnStyle[0];
				markers[i][line] = state.getMarkers(line, side);
			}
		}
		return SideDiffState.create(texts[0], texts[1], columns[0], columns[1], state.getLineBlocks(), markers[0], markers[1],
		                            state.getWhitespaceMode(), state.getBindings());
	}

	@Override
	@Nullable
	protected SideInfo createSideInfo(@NotNull Side side, @NotNull ContentsInput contentsInput) {
		Path root = repository;
		return side.isRight() && root != null && contentsInput.rightPath != null
			? new SideInfo(root.resolve(contentsInput.rightPath.path)) : null;
	}

	private static final class DiskSource implements FileSource {
		private final Path file;

		DiskSource(Path file) {
			this.file = file;
		}

		@Override
		public byte @Nullable [] read() throws IOException {
			// A missing or non-regular file reads as null rather than failing.
			return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
		}

		@Override
		public boolean isWritable() {
			return Files.isWritable(file);
		}
	}

	// An object read with `git show`; missing (null) if git does not know it.
	private static final class GitSource implements FileSource {
		private final Path repository;
		private final String object;

		GitSource(Path repository, String object) {
			this.repository = repository;
			this.object = object;
		}

		@Override
		public byte @Nullable [] read() throws IOException {
			Process process = new ProcessBuilder("git", "show", object).directory(repository.toFile())
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			// Standard input is closed at once, so git never waits for input; its error output is
			// discarded.
			process.getOutputStream().close();
			try (InputStream in = process.getInputStream()) {
				// The output is read to its end before waiting, so a full pipe cannot stall git; a
				// non-zero exit yields null even if bytes came.
				byte[] bytes = in.readAllBytes();
				return process.waitFor() == 0 ? bytes : null;
			}
			catch (InterruptedException e) {
				// The interrupt flag is restored before the interrupt is rethrown as an
				// IOException.
				Thread.currentThread().interrupt();
				throw new IOException(e);
			}
		}

		@Override
		public boolean isWritable() {
			return false;
		}
	}
}

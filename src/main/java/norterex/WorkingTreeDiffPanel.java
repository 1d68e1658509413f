/*
 * A file picked in the helper's selection, or passed to show, is loaded by the model on a single
 * background thread; the result is posted back to the UI thread, which shows any error in the
 * title, refreshes both views and notifies the load listener. setStatus clears the panel when the
 * status names another repository. Typing on the editable right side is vetoed and replayed as a
 * line replacement in the model, which saves the file, while the UI waits. Scrolling either side
 * moves the other to the counterpart line of the same block. All model calls go through one queue,
 * so they run in the order submitted.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// The Changes view of the working-tree mode: a changed file's working-tree text against HEAD or the index,
// side by side.
final class WorkingTreeDiffPanel implements ScrollCallback, MoveLinkListener {
	/**
	 * fullyLoaded is false when setStatus reports with no file shown, and true after a reload
	 * ends.
	 */
	interface LoadListener {
		void onDiffLoaded(@NotNull RepoLocation location, @Nullable WorkingTreeStatus status, boolean fullyLoaded);
	}

	private static final GoToNextFocusProp justFocus = new GoToNextFocusProp();
	private static final IgnoreWhitespaceAutoResetProp autoResetIgnoreWhitespace = new IgnoreWhitespaceAutoResetProp();

	private final Composite panel;
	private final Label title;
	private final ToolItem ignoreWhitespace;
	private final DiffTextView left;
	private final DiffTextView right;
	private final WorkingTreeChangesModel model;
	private final LoadListener listener;
	private final ErrorHolder errors = new ErrorHolder();
	/**
	 * One worker: loads, whitespace changes and edits run one at a time, in order, off the UI
	 * thread.
	 */
	private final ExecutorService backgroundQueue = Executors.newSingleThreadExecutor(Thread.ofVirtual().factory());
	final SideSelection sideSelection = new SideSelection();
	private final LineListener lineListener = new ProxyLineListener(this, new LineListener() {});
	/**
	 * Set by refresh from the latest contents; they keep their old values when the contents are
	 * cleared.
	 */
	@Nullable
	RangeBase leftLines;
	@Nullable
	RangeBase rightLines;
	@Nullable
	RangeBase mergedLines;
	@Nullable
	private RepoLocation location;
	@Nullable
	private String path;
	private boolean index;
	@Nullable
	private WorkingTreeStatus status;
	private boolean wordWrap;
	/**
	 * The top line follow last saw per side; -1 makes the next scroll event resync, and refresh
	 * resets both.
	 */
	private int leftTop = -1;
	private int rightTop = -1;

	WorkingTreeDiffPanel(@NotNull Composite parent, @NotNull DiffHelper diffHelper, @NotNull LoadListener listener) {
		this.listener = listener;
		diffHelper.setSelectionListener((location, entries) -> {
			// Only a single entry is shown: a staged one against HEAD, an unstaged one against the
			// index.
			if (entries.size() == 1) {
				show(location, entries.getFirst().path(), !entries.getFirst().staged());
			}
		});
		model = new WorkingTreeChangesModel(diffHelper.tools.moveComputer, diffHelper.tools.comparison, ThreadChecker.STRICT);
		panel = new Composite(parent, SWT.NONE);
		panel.setLayout(new GridLayout(4, false));
		diffHelper.theme.attach(panel);
		Composite header = new Composite(panel, SWT.NONE);
		header.setLayout(new GridLayout(2, false));
		header.setLayoutData(shrinking(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1)));
		title = new Label(header, SWT.NONE);
		title.setLayoutData(shrinking(new GridData(SWT.FILL, SWT.CENTER, true, false)));
		ToolBar toolBar = new ToolBar(header, SWT.FLAT);
		addItem(toolBar, SWT.PUSH, "Previous Change", () -> goToChange(false));
		addItem(toolBar, SWT.PUSH, "Next Change", () -> goToChange(true));
		addItem(toolBar, SWT.CHECK, "Ignore Whitespace", null);
		addItem(toolBar, SWT.CHECK, "Fold Unchanged", null);
		addItem(toolBar, SWT.CHECK, "Wrap", null);
		// Items are fetched by index, which follows the order they were added: 2 whitespace, 3
		// folding, 4 wrap.
		ignoreWhitespace = toolBar.getItem(2);
		ignoreWhitespace.addListener(SWT.Selection, e -> setWhitespaceMode(ignoreWhitespace.getSelection() ? WhitespaceMode.IgnoreAll : WhitespaceMode.None));
		toolBar.getItem(3).addListener(SWT.Selection, e -> setFolding(toolBar.getItem(3).getSelection()));
		toolBar.getItem(4).addListener(SWT.Selection, e -> setWordWrap(toolBar.getItem(4).getSelection()));
		ColorScheme colors = new ColorScheme();
		ViewContext context = new ViewContext(parent.getDisplay().getSystemFont());
		left = new DiffTextView(Side.LEFT, colors, context, this, errors, panel, (row, meta) -> expand(Side.LEFT, meta));
		right = new DiffTextView(Side.RIGHT, colors, context, this, errors, panel, (row, meta) -> expand(Side.RIGHT, meta));
		for (DiffTextView view : List.of(left, right)) {
			view.getControl().setLayoutData(shrinking(new GridData(SWT.FILL, SWT.FILL, true, true)));
			view.getAnnotationControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
			view.setMoveLinkListener(this);
			view.setAnnotationListener(line -> reveal(view, line));
		}
		new SelectionCommand(this, left.styledText, Side.LEFT);
		new SelectionCommand(this, right.styledText, Side.RIGHT);
		left.linkScrollWith(right, () -> {});
		right.linkScrollWith(left, () -> {});
		// Every edit on the right side goes to edit instead of straight into the widget.
		right.styledText.addListener(SWT.Verify, this::edit);
	}

	private static GridData shrinking(GridData data) {
		// A zero width hint lets the cell shrink below its content's preferred width while still
		// filling its column.
		data.widthHint = 0;
		return data;
	}

	private static void addItem(ToolBar toolBar, int style, String text, @Nullable Runnable action) {
		ToolItem item = new ToolItem(toolBar, style);
		item.setText(text);
		if (action != null) {
			item.addListener(SWT.Selection, e -> action.run());
		}
	}

	@NotNull
	Control getControl() {
		return panel;
	}

	@NotNull
	Control getView() {
		return panel;
	}

	void setActions(@NotNull DiffAction action, @NotNull Popup popup) {
		final Menu menu = new Menu(panel);
		popup.attach(menu, () -> {
			// Only when a file is shown; the action receives a selection of just that path.
			if (location != null && path != null) {
				action.perform(new VcsInfo(location, GraphSelection.EMPTY, new GraphFilesSelection(location, null, List.of(new GraphFilesSelection.FileEntry(path, ""))), new RefList()));
			}
		});
		title.setMenu(menu);
	}

	// Shows a working-tree file against the index (or HEAD); another file resets "Ignore Whitespace" if
	// `changes.autoResetIgnoreWhitespace` says so.
	void show(@NotNull RepoLocation location, @NotNull String path, boolean index) {
		// Resets only when the box is checked, the property is on and the target is another file;
		// showing the same file again keeps it.
		boolean resetWhitespace = ignoreWhitespace.getSelection() && autoResetIgnoreWhitespace.getValue()
			&& !(location.equals(this.location) && path.equals(this.path));
		if (resetWhitespace) {
			ignoreWhitespace.setSelection(false);
		}
		this.location = location;
		this.path = path;
		this.index = index;
		title.setText(path + (index ? "  (working tree \u2194 index)" : "  (working tree \u2194 HEAD)"));
		// The reset reaches the model inside the background task, before the load.
		reload(resetWhitespace);
	}

	void setStatus(@Nullable WorkingTreeStatus status) {
		this.status = status;
		// A null status, or one for another repository, clears the view; the same repository
		// reloads the shown file.
		if (location != null && (status == null || !location.equals(status.getLocation()))) {
			location = null;
			path = null;
			title.setText("");
			model.clearContents();
			left.clearContent();
			right.clearContent();
		}
		else if (location != null) {
			reload(false);
		}
		// With no file shown, the listener hears about the status at once, as not fully loaded.
		if (location == null && status != null) {
			listener.onDiffLoaded(status.getLocation(), status, false);
		}
	}

	private void reload(boolean resetWhitespace) {
		// Locals capture the values now, so the task is not affected by a later show.
		RepoLocation location = this.location;
		String path = this.path;
		boolean index = this.index;
		background(() -> {
			if (resetWhitespace) {
				model.setWhitespaceMode(WhitespaceMode.None);
			}
			Path root = location != null ? location.root() : null;
			// A null root makes the model clear; the empty path is then only a placeholder.
			model.load(root, path != null ? path : "", index, CancelToken.NONE);
			return true;
		}, loaded -> {
			if (location != null) {
				listener.onDiffLoaded(location, status, true);
			}
		});
	}

	private interface Work {
		boolean run() throws Exception;
	}

	private interface Done {
		void done(boolean result);
	}

	// Runs the model work off the UI thread, then shows the contents on it.
	private void background(Work work, Done done) {
		// A failure is kept in errors and counts as false; the UI part runs either way, so a
		// failed load still refreshes the views.
		backgroundQueue.execute(() -> {
			boolean result;
			try {
				result = work.run();
			}
			catch (Exception e) {
				errors.set(e);
				result = false;
			}
			boolean changed = result;
			EdtRunner.runOnUi(() -> {
				showError("Could not compare ");
				refresh();
				done.done(changed);
			}, panel);
		});
	}

	private void showError(String what) {
		// The error is cleared as it is shown, so it appears once and the next call leaves the
		// title alone.
		if (errors.get() instanceof Exception e) {
			errors.set(null);
			title.setText(what + path + ": " + e.getMessage());
		}
	}

	private void refresh() {
		ComputedContents contents = (ComputedContents)model.getContents();
		leftTop = -1;
		rightTop = -1;
		// Read-only until the new contents say the right side may be edited; cleared views stay
		// read-only.
		right.styledText.setEditable(false);
		if (contents == null) {
			left.clearContent();
			right.clearContent();
			return;
		}
		left.setDiff(contents.leftContents, wordWrap, contents.changeBlocks);
		right.setDiff(contents.rightContents, wordWrap, contents.changeBlocks);
		leftLines = contents.leftContents;
		rightLines = contents.rightContents;
		mergedLines = contents.mergedContents;
		right.styledText.setEditable(contents.rightContents.editable);
	}

	// Typing into the editable working-tree side replaces the touched lines in the file (a change's closing row takes no
	// text) and rebuilds the blocks; the UI thread waits for the model, so that the next keystroke meets the new lines.
	private void edit(Event e) {
		StyledText text = right.styledText;
		ComputedContents contents = (ComputedContents)model.getContents();
		if (!text.getEditable() || contents == null) {
			return;
		}
		// The widget never applies the change itself; the text comes back from the model through
		// refresh.
		e.doit = false;
		SideContents lines = contents.rightContents;
		int first = text.getLineAtOffset(e.start);
		int last = text.getLineAtOffset(e.end);
		// Touching any row that is not plain text, such as a change's closing row, drops the
		// keystroke; rows past the model's end are allowed.
		for (int line = first; line <= last; line++) {
			if (line < lines.getLineCount() && lines.kindAt(line) != LineKind.text) {
				return;
			}
		}
		List<String> raw = contents.diffState.getTexts(Side.RIGHT);
		// Display rows map to raw line indexes, and rows past the end map to raw.size(); e.g. rows
		// whose raw indexes are 4 and 5 give from 4 and to 6.
		int from = first < lines.getLineCount() ? lines.rightIndex(first) : raw.size();
		int to = (last < lines.getLineCount() ? lines.rightIndex(last) : raw.size()) + 1;
		int start = text.getOffsetAtLine(first);
		int end = text.getOffsetAtLine(last) + text.getLine(last).length();
		// The touched display lines plus the last raw line's separator, so the replacement keeps
		// that line ending.
		String touched = text.getTextRange(start, end - start) + (to <= raw.size() ? TextUtil.getLineSeparator(raw.get(to - 1)) : "");
		// Text up to the edit plus the typed text, with newlines turned into the file's separator.
		String before = touched.substring(0, e.start - start) + TextUtil.normalize(e.text).replace("\n", contents.input.rightSeparator.separator);
		List<String> replaced = LoadedText.split(before + touched.substring(e.end - start)).asList();
		for (int line = from; line < to; line++) {
			lineListener.onRemoved(line);
		}
		try {
			// A failure inside replaceLines is stored for showError; an interrupt only restores
			// the flag.
			backgroundQueue.submit(() -> model.replaceLines(from, to, replaced, CancelToken.NONE)).get();
		}
		catch (ExecutionException ex) {
			errors.set(ex.getCause());
		}
		catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		showError("Could not save ");
		// The top row is kept across refresh so the view does not jump.
		int top = text.getTopIndex();
		refresh();
		for (int line = from; line < from + replaced.size(); line++) {
			lineListener.onAdded(line);
		}
		// The caret's raw line counts the lines of before; the added space makes a trailing
		// separator count, e.g. "ab\n" gives from + 1. Its column is the length after the last \n
		// or \r: "ab\ncd" gives 2.
		int caret = from + LoadedText.split(before + " ").size() - 1;
		int column = before.length() - 1 - Math.max(before.lastIndexOf('\n'), before.lastIndexOf('\r'));
		text.setTopIndex(top);
		text.setCaretOffset(text.getOffsetAtLine(displayLine(caret)) + column);
		text.showSelection();
	}

	private int displayLine(int rawLine) {
		TextContent lines = right.diffModel;
		// Linear search for the row showing the raw line; without a match, or without side
		// contents, the last row is used.
		for (int line = 0; lines instanceof SideContents side && line < side.getLineCount(); line++) {
			if (side.rightIndex(line) == rawLine) {
				return line;
			}
		}
		return right.styledText.getLineCount() - 1;
	}

	void setWordWrap(boolean wordWrap) {
		this.wordWrap = wordWrap;
		refresh();
	}

	void setFolding(boolean folding) {
		model.setEnabled(folding);
		refresh();
	}

	void setWhitespaceMode(@NotNull WhitespaceMode mode) {
		// Runs on the queue; the UI step of background refreshes, so the done step has nothing to
		// do.
		background(() -> model.setWhitespaceMode(mode), changed -> {});
	}

	private void expand(Side side, Object meta) {
		ContentsView contents = model.getContents();
		// Only folded rows expand, and the view is refreshed only when the model accepts.
		if (meta instanceof FoldedLines folded && contents != null
			&& model.editContents(contents, DiffSide.sideOf(side), folded.fromCell, 0)) {
			refresh();
		}
	}

	// Selects the next or previous change of the selected side (the right one before any); when the view has no
	// focus yet, `changes.gotoNextPrev.justFocus` decides whether it is only focused.
	void goToChange(boolean forward) {
		DiffTextView view = sideSelection.getSide().isLeft() ? left : right;
		if (!view.getControl().isFocusControl()) {
			view.getControl().setFocus();
			// With the property on, the first press only focuses the view.
			if (justFocus.getValue()) {
				return;
			}
		}
		int line = view.findNextChange(forward);
		// A negative line means no further change; the caret stays.
		if (line >= 0) {
			view.styledText.setCaretOffset(view.styledText.getOffsetAtLine(line));
			view.styledText.showSelection();
		}
	}

	private void reveal(DiffTextView view, int line) {
		// Leaves three lines of context above, clamped at the top.
		view.styledText.setTopIndex(Math.max(0, line - 3));
	}

	private static void select(DiffTextView view, int from, int to) {
		StyledText text = view.styledText;
		// Selects rows [from, to): from is clamped to the last row, a to past the end selects to
		// the end of the text, and the end never precedes the start.
		int start = text.getOffsetAtLine(Math.min(from, text.getLineCount() - 1));
		int end = to < text.getLineCount() ? text.getOffsetAtLine(to) : text.getCharCount();
		text.setSelection(start, Math.max(start, end));
		text.showSelection();
	}

	// A moved block's link shows its other side.
	@Override
	public void moveLinkClicked(@NotNull Side side, int line) {
		DiffTextView source = side.isLeft() ? left : right;
		DiffTextView target = side.isLeft() ? right : left;
		TextContent content = source.diffModel;
		ChangeBlock block = content != null ? content.blockAt(line, ColumnKey.at) : null;
		MoveSpan span = block != null ? block.spanAt(line, side) : null;
		// Only a span styled by a MoveTarget has an other side to show.
		if (span != null && span.getStyleSource() instanceof MoveTarget moveTarget) {
			reveal(target, moveTarget.fromLine);
			select(target, moveTarget.fromLine, moveTarget.toLine);
		}
	}

	@Override
	public void onLeftScroll(int topPixel) {
		leftTop = follow(left, right, leftTop, Side.LEFT);
	}

	@Override
	public void onRightScroll(int topPixel) {
		rightTop = follow(right, left, rightTop, Side.RIGHT);
	}

	// When the source's top line changed, brings the other side's counterpart line to the top.
	private int follow(DiffTextView source, DiffTextView other, int lastTop, Side side) {
		int top = source.styledText.getTopIndex();
		ContentsView view = model.getContents();
		if (top == lastTop || !(view instanceof ComputedContents contents)) {
			return top;
		}
		Side otherSide = side.opposite();
		for (ChangeBlock block : contents.sequenceBlocks) {
			// Blocks are scanned in order; the last one also takes tops beyond its end.
			if (top >= block.startFor(side) && (top < block.endFor(side) || block == contents.sequenceBlocks.getLast())) {
				// The offset into the block is clamped to the other block's last row; e.g. top 15
				// in a block starting at 10, against a 4-row block at 30, gives 33.
				int counterpart = block.startFor(otherSide) + Math.min(top - block.startFor(side), Math.max(0, block.lengthFor(otherSide) - 1));
				if (other.styledText.getTopIndex() != counterpart) {
					other.styledText.setTopIndex(counterpart);
				}
				// Recording the other side's top means a scroll event this causes there finds no
				// change and does not scroll back.
				if (other == left) {
					leftTop = other.styledText.getTopIndex();
				}
				else {
					rightTop = other.styledText.getTopIndex();
				}
				break;
			}
		}
		return top;
	}

	void dispose() {
		panel.dispose();
	}
}

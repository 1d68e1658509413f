/*
 * Builds a two-sided text comparison and publishes it as a ComputedContents snapshot. Both sides
 * are loaded, diffed, optionally scanned for moved blocks, and turned into display lines for a
 * left, a right and a merged view, each with its change blocks and per-line block index. The
 * mutable state is the configuration in state and the snapshot in contents, and both are guarded
 * by lock. Reading and recomputation run outside the lock and are committed through setContents,
 * which drops a result whose base snapshot was replaced in the meantime. The event-thread methods
 * (setEnabled, editContents, updateOptions) rebuild from the existing diff state without diffing
 * again. The last replaced snapshots are kept in a short history so that a block-consistency
 * failure during save can be dumped to files.
 */
package norterex;

import com.syntevo.q.core.prop.BooleanProperty;
import com.syntevo.q.core.prop.IntProperty;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractChangesModel {

  /**
   * Context-line count read by applyDefaultFilter and by loadSide; loadSide uses 0 instead when
   * the filter is ignored.
   */
  private static final IntProperty contextLines = new ContextLinesPropDesc();
  /**
   * When this option is false, computeMoveResult skips diffing if either side is binary and
   * returns a model without blocks.
   */
  private static final BooleanProperty compareBinaryFiles = new CompareBinaryFilesOption();

  protected static final Logger LOG = LoggerFactory.getLogger("sc.changesview.model");

  /**
   * Passes the options and the current context-line property value to TextOptions.withContextLines
   * and returns its result.
   */
  public static @Nullable TextOptions applyDefaultFilter(@Nullable TextOptions options) {
    return TextOptions.withContextLines(options, contextLines.getValue());
  }

  /**
   * Target folder for dumpHistory. While it is null, dumpHistory returns at once, so dumpContents
   * is only reached with a non-null folder.
   */
  private static Path dumpDirectory;
  /**
   * Despite its name, this flag gates the cell-visibility preconditions in createSequenceBlocks;
   * when it is false, those checks pass without looking at the cells.
   */
  private static boolean dumpEnabled = true;

  /**
   * Upper bound on the history list. setContents drops the oldest entries beyond this count.
   */
  private static final int MAX_DUMP_HISTORY = 5;

  public static void setDumpDirectory(Path dir) {
    dumpDirectory = dir;
  }

  public static void setDumpEnabled(boolean enabled) {
    dumpEnabled = enabled;
  }

  /**
   * Sums the text lengths of all sequence cells before the cell shown on the given display line,
   * giving that line's character offset in the side text. For example, if cellByLine[line] is 3
   * and cells 0 to 2 hold "a\n", "bc\n" and "\n", the result is 2 + 3 + 1 = 6. The content must be
   * a SideContents, otherwise the cast throws.
   */
  public static int computeSideTextOffset(@NotNull TextContent content, int line) {
    SideContents sideContents = (SideContents)content;
    SideDiffState diffState = sideContents.diffState;
    Side side = sideContents.side;
    int lineOffset = 0;
    int sequenceIndex = sideContents.cellByLine[line];
    for (int k = 0; k < sequenceIndex; k ++) {
      lineOffset += diffState.getText(diffState.getLine(k, side), side).length();
    }
    return lineOffset;
  }

  /**
   * Checks that blocks tile both sides without gaps or overlap. Each block must start where the
   * previous one ended on both sides and must be non-empty on at least one side; the first block
   * must start at 0 on both sides. On the first violation it throws BlocksException with all
   * blocks listed and the offending one marked with "!". The LINES and CONFIGURATION sections are
   * added only when all three suppliers are given. The check does not compare the last block's
   * ends with the side lengths.
   */
  public static void throwBlocksInconsistency(List<ChangeBlock> blocks, @Nullable Function<Integer, String> leftLines, @Nullable Function<Integer, String> rightLines, @Nullable Supplier<String> configuration) {
    int prevLeftTo = 0;
    int prevRightTo = 0;
    for (ChangeBlock block : blocks) {
      int leftFrom = block.getLeftStart();
      int leftTo = block.getLeftEnd();
      int rightFrom = block.getRightStart();
      int rightTo = block.getRightEnd();
      // For example, after a block ending at left 2 and right 3, the block left 2..2 / right 3..5
      // passes as a pure insertion, while left 2..2 / right 3..3 fails because it is empty on both
      // sides.
      boolean consistent =
        leftFrom == prevLeftTo && (leftTo > leftFrom || leftTo == leftFrom && rightTo > rightFrom) &&
        rightFrom == prevRightTo && (rightTo > rightFrom || rightTo == rightFrom && leftTo > leftFrom);
      if (!consistent) {
        StringBuilder sb = new StringBuilder();
        sb.append("\nBLOCKS");
        for (ChangeBlock b : blocks) {
          sb.append("\n ");
          if (b == block) {
            sb.append("!");
          }
          sb.append("leftFrom=").append(b.getLeftStart());
          sb.append(";leftTo=").append(b.getLeftEnd());
          sb.append(";rightFrom=").append(b.getRightStart());
          sb.append(";rightTo=").append(b.getRightEnd());
          sb.append(";type=").append(b.getType());
        }

        if (leftLines != null && rightLines != null && configuration != null) {
          sb.append("\nLINES");

          // Safe here because this code only runs inside the loop over blocks, so the list has at
          // least one element.
          ChangeBlock lastBlock = blocks.getLast();
          int leftFromIdx = Math.max(0, leftFrom - 1);
          int leftToIdx = Math.min(lastBlock.getLeftEnd(), leftTo + 1);

          int rightFromIdx = Math.max(0, rightFrom - 1);
          int rightToIdx = Math.min(lastBlock.getRightEnd(), rightTo + 1);

          for (int li = leftFromIdx; li < leftToIdx; li ++) {
            sb.append("\n");
            sb.append("  left ").append(li).append(leftLines.apply(li));
          }

          for (int ri = rightFromIdx; ri < rightToIdx; ri ++) {
            sb.append("\n");
            sb.append("  right ").append(ri).append(rightLines.apply(ri));
          }

          sb.append("\nCONFIGURATION\n");
          sb.append(configuration.get());
        }

        throw new BlocksException(sb.toString());
      }
      // Ends are remembered only after the block passed, so the next block is compared with the
      // last consistent one.
      prevLeftTo = leftTo;
      prevRightTo = rightTo;
    }
  }

  /**
   * Loads the left side and then the right side with the same filter settings. The content type is
   * passed to loadSide as the forced type for each side, and again to buildFileContents. An
   * IOException or cancellation while loading the left side means the right side is never read.
   */
  protected static ContentsInput createContents(@NotNull FilterFactory filterFactory,
                                                @NotNull FileSource leftFile,
                                                @NotNull FileSource rightFile,
                                                @Nullable FilePath leftFilePath,
                                                @Nullable FilePath rightFilePath,
                                                @Nullable TextOptions leftOptions,
                                                @Nullable TextOptions rightOptions,
                                                @Nullable LineEnding leftContentType,
                                                @Nullable LineEnding rightContentType,
                                                @Nullable LineEnding forcedLeftType,
                                                @Nullable LineEnding forcedRightType,
                                                boolean weakLeftType,
                                                boolean weakRightType,
                                                @NotNull CancelToken cancelToken,
                                                @NotNull ContentsFactory contentsFactory,
                                                boolean ignoreFilter
  ) throws IOException, CancelledException {
    SideText leftSide = loadSide(filterFactory, leftFile, leftOptions, leftContentType, cancelToken, ignoreFilter);
    SideText rightSide = loadSide(filterFactory, rightFile, rightOptions, rightContentType, cancelToken, ignoreFilter);

    return buildFileContents(
      leftFilePath, rightFilePath, leftContentType, rightContentType,
      forcedLeftType, forcedRightType, weakLeftType, weakRightType,
      contentsFactory, ignoreFilter,
      leftSide, rightSide
    );
  }

  /**
   * Combines two loaded sides into a ContentsInput. It picks a line separator writer for each side
   * and decides editability, which requires writers on both sides, a side that is not read-only,
   * and the matching weak-type flag. Mixed line endings on either side add a non-editable reason
   * but do not change the editable flags computed here.
   */
  private static ContentsInput buildFileContents(
    @Nullable FilePath leftFilePath,
    @Nullable FilePath rightFilePath,
    @Nullable LineEnding leftContentType,
    @Nullable LineEnding rightContentType,
    @Nullable LineEnding forcedLeftType,
    @Nullable LineEnding forcedRightType,
    boolean weakLeftType,
    boolean weakRightType,
    @NotNull ContentsFactory contentsFactory,
    boolean ignoreFilter,
    SideText left,
    SideText right
  ) {
    LineEnding leftType = left.lineEnding;
    LineEnding rightType = right.lineEnding;
    // Sides without line breaks borrow the separator of the given type or of the other side.
    LineSeparatorWriter leftSepWriter = leftType.supplyLineSeparatorWriter();
    LineSeparatorWriter rightSepWriter = rightType.supplyLineSeparatorWriter();
    // The forced type is tried before borrowing from the other side. For example, a one-line left
    // text "abc" with no break and no forced type takes the right side's writer when the right
    // side has one.
    if (hasNoLineBreaks(left)) {
      if (leftSepWriter == null && forcedLeftType != null) {
        leftSepWriter = forcedLeftType.supplyLineSeparatorWriter();
      }

      if (leftSepWriter == null && rightSepWriter != null) {
        leftSepWriter = rightSepWriter;
      }
    }
    // The right side can borrow the left writer chosen just above, including one the left side
    // took from its own forced type.
    if (hasNoLineBreaks(right)) {
      if (rightSepWriter == null && forcedRightType != null) {
        rightSepWriter = forcedRightType.supplyLineSeparatorWriter();
      }

      if (rightSepWriter == null && leftSepWriter != null) {
        rightSepWriter = leftSepWriter;
      }
    }

    String nonEditableReason = null;
    // A single missing writer turns off editing on both sides, not just the side that lacks it.
    boolean hasLineWriters = leftSepWriter != null && rightSepWriter != null;
    if (leftType == LineEnding.MIXED || rightType == LineEnding.MIXED) {
      nonEditableReason = "Not editable because of mixed line-endings.";
    }

    // When no content type was given, the detected line ending of that side is reported as its
    // content type.
    return contentsFactory.createFileContents(
      left,
      right,
      !left.readOnly && hasLineWriters && weakLeftType,
      !right.readOnly && hasLineWriters && weakRightType,
      nonEditableReason,
      leftFilePath,
      rightFilePath,
      leftSepWriter,
      rightSepWriter,
      leftType,
      rightType,
      leftContentType != null ? leftContentType : leftType,
      rightContentType != null ? rightContentType : rightType,
      ignoreFilter
    );
  }

  /**
   * Loads one side's text. With ignoreFilter set, no filter is created and the context-line count
   * is 0. The side is marked read-only exactly when the loaded text is not writable.
   */
  @NotNull
  private static SideText loadSide(
    @NotNull FilterFactory filterFactory,
    @NotNull FileSource source,
    @Nullable TextOptions options,
    @Nullable LineEnding forcedContentType,
    @NotNull CancelToken cancelToken,
    boolean ignoreFilter
  ) throws IOException, CancelledException {
    int contextLineCount = !ignoreFilter ? contextLines.getValue() : 0;

    LoadedText loadedText = LoadedText.load(
      source,
      options,
      forcedContentType,
      !ignoreFilter ? filterFactory.createFilter(source, options) : null,
      false,
      contextLineCount,
      cancelToken
    );
    return new SideText(loadedText.getLines(), loadedText.getCharset(), loadedText.getStatus(), !loadedText.isWritable(),
                        loadedText.getLineEnding());
  }

  /**
   * Used by computeMoveResult to find moved blocks when the configuration has move detection on.
   */
  @NotNull
  final MoveComputer moveComputer;
  /**
   * Source of the current comparison and of the move-detection setting. Both are read again each
   * time the configuration is rebuilt, so outside changes take effect on the next reload or
   * whitespace change.
   */
  @NotNull
  private final ComparisonContext comparisonContext;

  /**
   * Enforces which methods run on the event thread (assertEdt) and which must not (assertNotEdt).
   */
  @NotNull
  final ThreadChecker threadChecker;

  // MT safe: lock this. I/O operations are to be performed outside of this lock. Contents update operations
  // should try to update contents, but verify that contents have not been replaced in concurrent thread

  final Object lock = new Object();

  /**
   * Earlier snapshots, oldest first, appended by setContents and trimmed to MAX_DUMP_HISTORY. It
   * is read only by dumpHistory, under lock.
   */
  private final List<ComputedContents> history = new LinkedList<>();

  /**
   * Owners are compared by identity. Every computeContents call in this class gets a fresh Object
   * as owner, and withMoves keeps the old owner, so ownership survives move replacement but not
   * recomputation.
   */
  private static boolean isOwnedBy(@Nullable ComputedContents contents, @NotNull Object owner) {
    return contents != null && contents.owner == owner;
  }

  /**
   * Current configuration. It is replaced as a whole under lock rather than changed in place, so a
   * reference taken under the lock stays consistent after the lock is released.
   */
  @NotNull
  ModelConfiguration state;

  /**
   * Current snapshot, or null when nothing is loaded. It is only assigned through setContents.
   */
  @Nullable
  ComputedContents contents;

  /**
   * Writes three files into dumpDirectory with the given prefix: a header with identity, both
   * charsets and, when given, the blocks as "[leftFrom-leftTo] -> [rightFrom-rightTo] type", plus
   * the text of each side. The caller must have checked that dumpDirectory is non-null.
   */
  private static void dumpContents(@NotNull String prefix,
                                   @NotNull ContentsInput contentsInput,
                                   @Nullable List<ChangeBlock> sequenceChangeBlocks) throws IOException {
    StringBuilder sb = new StringBuilder();
    sb.append("IDENTITY     : ").append(contentsInput.getIdentity()).append("\n");
    sb.append("LEFT CHARSET : ").append(contentsInput.leftCharset).append("\n");
    sb.append("RIGHT CHARSET: ").append(contentsInput.rightCharset).append("\n");
    if (sequenceChangeBlocks != null) {
      sb.append("BLOCKS").append("\n");
      for (ChangeBlock block : sequenceChangeBlocks) {
        sb.append("[");
        sb.append(block.getLeftStart());
        sb.append("-");
        sb.append(block.getLeftEnd());
        sb.append("] -> [");
        sb.append(block.getRightStart());
        sb.append("-");
        sb.append(block.getRightEnd());
        sb.append("] ");
        sb.append(block.getType());
        sb.append("\n");
      }
    }
    Files.writeString(dumpDirectory.resolve(prefix + "header.txt"), sb.toString());
    writeSideFile(contentsInput.left, dumpDirectory.resolve(prefix + "left.txt"));
    writeSideFile(contentsInput.right, dumpDirectory.resolve(prefix + "right.txt"));
  }

  /**
   * Joins the lines with no separator added between them, so the file holds only the line breaks
   * that the lines themselves carry.
   */
  private static void writeSideFile(@NotNull SideText side, @NotNull Path output) throws IOException {
    StringBuilder sb = new StringBuilder();
    TextLines lines = side.getLines();
    for (int i = 0; i < lines.size(); i++) {
      sb.append(lines.get(i));
    }
    Files.writeString(output, sb.toString());
  }

  /**
   * Dumps the newest history entries that share the identity of skipContents, stopping at the
   * first entry with a different identity, and then dumps skipContents itself, without blocks,
   * under the next index. For example, with three matching history entries, the files use indexes
   * 2, 1 and 0 for history and 3 for skipContents, all under one timestamp prefix. IO failures are
   * logged and not rethrown.
   */
  private void dumpHistory(@NotNull String dumpName, @NotNull ContentsInput skipContents) {
    if (dumpDirectory == null) {
      return;
    }

    try {
      // Holding the lock keeps setContents from changing history while it is walked.
      synchronized (lock) {
        ThreadUtil.sleep(10L);
        String prefix = dumpName + "-" + System.currentTimeMillis() + "-";
        for (int i = history.size() - 1; i >= 0; i --) {
          ComputedContents item = history.get(i);
          ContentsInput contents = item.input;
          if (!Objects.equals(contents.getIdentity(), skipContents.getIdentity())) {
            break;
          }

          dumpContents(prefix + i + "-", contents, item.changeBlocks);
        }

        dumpContents(prefix + history.size() + "-", skipContents, null);
      }
    } catch (IOException ex) {
      LOG.error(ex.getMessage(), ex);
    }
  }

  /**
   * Runs the full pipeline off the event thread: diff and moves, column styles, per-line markers,
   * filter bindings, SideDiffState, assertions, side infos, display state, optional initializer,
   * and finally buildContents. CancelledException from the diff passes straight through because it
   * is thrown before the try block.
   */
  private ComputedContents computeContents(@NotNull ContentsInput contentsInput,
                                           @NotNull Bindings bindings,
                                           @NotNull ModelConfiguration conf,
                                           @Nullable ComputedContents previousContents,
                                           int fileSequence,
                                           @NotNull Object owner,
                                           @NotNull WhitespaceMode whitespaceMode,
                                           @NotNull Comparison comparison,
                                           @Nullable DisplayStateInitializer displayStateInitializer,
                                           @NotNull CancelToken cancelToken
  ) throws CancelledException {
    threadChecker.assertNotEdt();

    // Returns a model with null blocks for skipped or unmatched binary sides; buildContents then
    // makes one unchanged block.
    MoveResult moveResult = computeMoveResult(contentsInput, moveComputer, whitespaceMode, comparison, conf.detectMoves, owner, cancelToken);
    TextLines leftLines = contentsInput.getLeft().getLines();
    TextLines rightLines = contentsInput.getRight().getLines();
    try {
      ColumnStyle[][] leftColumns = ColumnBuilder.build(leftLines, whitespaceMode);
      ColumnStyle[][] rightColumns = ColumnBuilder.build(rightLines, whitespaceMode);

      List<SequenceBlock> sequenceChangeBlocks = moveResult.getModel().getBlocks();

      int leftLineCount = leftLines.size();
      int rightLineCount = rightLines.size();
      // One slot per line. Lines without markers keep null, and all slots stay null when the diff
      // produced no markers.
      List[] leftMarkers = newListArray(leftLineCount);
      List[] rightMarkers = newListArray(rightLineCount);
      LineMarkers lineMarkers = moveResult.getMarkers();
      if (lineMarkers != null) {
        lineMarkers.fill(
          (line, markers) -> leftMarkers[line] = markers,
          (line, markers) -> rightMarkers[line] = markers,
          leftLineCount,
          rightLineCount
        );
      }

      // Bindings that name attributes of a side that does not exist are replaced by Bindings.EMPTY
      // before the diff state is built.
      Bindings effectiveBindings = resolveFilter(bindings, contentsInput);
      ModelData model = moveResult.getModel();

      SideDiffState diffState =
        SideDiffState.create(
          leftLines,
          rightLines,
          leftColumns,
          rightColumns,
          sequenceChangeBlocks,
          leftMarkers,
          rightMarkers,
          whitespaceMode,
          effectiveBindings
        );

      // The diff state must reproduce both loaded sides.
      Preconditions.assertTrue(TextLines.of(diffState.getTexts(Side.LEFT)).equals(leftLines));
      Preconditions.assertTrue(TextLines.of(diffState.getTexts(Side.RIGHT)).equals(rightLines));

      // Null for a side that is not editable or whose file does not exist; see getSideInfo.
      SideInfo leftSideInfo = getSideInfo(contentsInput, Side.LEFT);
      SideInfo rightSideInfo = getSideInfo(contentsInput, Side.RIGHT);

      DisplayState displayState = DisplayState.create(diffState, sequenceChangeBlocks, conf.enabled, conf.filter);

      // Lets the caller replace the freshly created display state; saveContents passes its
      // initializer through here.
      if (displayStateInitializer != null) {
        displayState = displayStateInitializer.initialize(diffState, displayState);
      }

      return buildContents(
        diffState,
        contentsInput,
        effectiveBindings,
        model,
        moveResult.getMoveList(),
        previousContents,
        fileSequence,
        owner,
        leftSideInfo,
        rightSideInfo,
        displayState,
        conf
      );
    } catch (StateHashException ex) {
      // StateHashException is rethrown unchanged so that it is not wrapped a second time by the
      // generic handler below.
      throw ex;
    } catch (RuntimeException ex) {
      LOG.error("Failure for " + contentsInput);
      // Any other runtime failure is logged with the input and turned into a StateHashException
      // that carries the operation name and configuration.
      throw stateError("computeContents", contentsInput.getLeft().getLines(), contentsInput.getRight().getLines(), conf, ex);
    }
  }

  /**
   * Rebuilds the snapshot with a new move list and reuses everything else, including owner and
   * sequence. Passing old as the previous contents carries the anchors over, because the identity
   * is unchanged.
   */
  @NotNull
  private ComputedContents withMoves(@NotNull ComputedContents old, @NotNull List<Move> moves) {
    return buildContents(
      old.diffState,
      old.input,
      old.bindings,
      old.model,
      moves,
      old,
      old.sequence,
      old.owner,
      old.leftSideInfo,
      old.rightSideInfo,
      old.displayState,
      old.configuration
    );
  }

  /**
   * Commits a new snapshot; the caller must hold lock. When replacedContents is given and is no
   * longer current, the update is dropped with a warning, and the caller is not told. Passing null
   * as replacedContents commits unconditionally. The replaced snapshot goes to history even when
   * the new one is null.
   */
  private void setContents(@Nullable ComputedContents contents, @Nullable ComputedContents replacedContents) {
    Preconditions.assertTrue(Thread.holdsLock(lock));
    if (LOG.isDebugEnabled()) {
      // The first frame is this method itself, so it is dropped. At most five caller frames are
      // logged, each as SimpleClassName.method:line.
      List<StackTraceElement> stackTrace = Arrays.asList(new Exception().getStackTrace());
      if (stackTrace.size() > 1) {
        stackTrace = stackTrace.subList(1, stackTrace.size());
      }
      if (stackTrace.size() > 5) {
        stackTrace = stackTrace.subList(0, 5);
      }
      LOG.debug("Setting contents " + contents + " [" + stackTrace.stream().map(e -> {
        String className = e.getClassName();
        className = className.substring(className.lastIndexOf(".") + 1);
        return className + "." + e.getMethodName() + ":" + e.getLineNumber();
      }).collect(Collectors.joining(",")) + "]");
    }

    // A concurrent update has already replaced the contents this update was based on.
    if (replacedContents != null && replacedContents != this.contents) {
      LOG.warn("Skipping update of obsolete contents " + replacedContents + ", current contents: " + this.contents);
      return;
    }

    // A null current snapshot is not recorded, so history holds only real snapshots.
    if (this.contents != null) {
      history.add(this.contents);
    }
    while (history.size() > MAX_DUMP_HISTORY) {
      history.removeFirst();
    }
    this.contents = contents;
  }

  /**
   * The starting configuration uses WhitespaceMode.None, is disabled, shows FilterMode.ALL, and
   * takes the comparison and move detection from comparisonContext. The arguments list becomes the
   * configuration's lines, which buildContents uses to seed new Anchors.
   */
  protected AbstractChangesModel(@NotNull List arguments,
                                 @NotNull MoveComputer moveComputer,
                                 @NotNull ComparisonContext comparisonContext,
                                 @NotNull ThreadChecker threadChecker) {
    this.moveComputer = moveComputer;
    this.comparisonContext = comparisonContext;
    this.threadChecker = threadChecker;

    state =
      new ModelConfiguration(arguments, comparisonContext.getComparison(), WhitespaceMode.None, false, FilterMode.ALL, true,
                             comparisonContext.getMoveDetection().isEnabled());
  }

  /**
   * Hook for subclasses. This default returns null, so no side gets side info and SideContents
   * reports false for it.
   */
  @Nullable
  protected SideInfo createSideInfo(@NotNull Side side, @NotNull ContentsInput contentsInput) {
    return null;
  }

  /**
   * Calls the hook only for a side that is editable in the input and whose file exists; otherwise
   * it returns null without calling it.
   */
  @Nullable
  private SideInfo getSideInfo(ContentsInput contentsInput, @NotNull Side side) {
    if (side.isLeft() && !contentsInput.leftEditable) {
      return null;
    }
    if (side.isRight() && !contentsInput.rightEditable) {
      return null;
    }

    SideText file = side.isLeft() ? contentsInput.left : contentsInput.right;

    if (!file.exists()) {
      return null;
    }

    return createSideInfo(side, contentsInput);
  }

  public final boolean isEnabled() {
    threadChecker.assertEdt();

    synchronized (lock) {
      return state.enabled;
    }
  }

  /**
   * Event-thread only. A call with the current value does nothing. Otherwise it stores the new
   * flag and, when a snapshot exists, rebuilds only the display state from the existing diff
   * state. The whole step runs under the lock, so the snapshot cannot be replaced before
   * setContents commits it.
   */
  public final void setEnabled(boolean enabled) {
    threadChecker.assertEdt();

    synchronized (lock) {
      if (state.enabled == enabled) {
        return;
      }

      state =
        new ModelConfiguration(
          state.lines,
          state.comparison,
          state.whitespaceMode,
          enabled,
          state.filter,
          state.flag,
          state.detectMoves
        );

      if (contents == null) {
        return;
      }

      ComputedContents oldContents = contents;
      setContents(buildContents(
        oldContents.diffState,
        oldContents.input,
        oldContents.bindings,
        oldContents.model,
        oldContents.moves,
        oldContents,
        oldContents.sequence,
        oldContents.owner,
        oldContents.leftSideInfo,
        oldContents.rightSideInfo,
        createDisplayState(oldContents, state),
        state
      ), oldContents);
    }
  }

  /**
   * Unconditionally drops the snapshot; the previous one is kept in history.
   */
  public void clearContents() {
    LOG.info("Clearing contents");
    threadChecker.assertEdt();

    synchronized (lock) {
      setContents(null, null);
    }
  }

  /**
   * Returns the current snapshot reference as read under the lock; later updates replace the field
   * and leave the returned object in place.
   */
  @Nullable
  public ContentsView getContents() {
    threadChecker.assertEdt();

    ComputedContents contents;
    synchronized (lock) {
      contents = this.contents;
    }

    return contents;
  }

  @NotNull
  public WhitespaceMode getWhitespaceMode() {
    threadChecker.assertEdt();

    WhitespaceMode whitespaceMode;
    synchronized (lock) {
      whitespaceMode = state.whitespaceMode;
    }

    return whitespaceMode;
  }

  /**
   * Applies a display edit at location/modifier on the given side. It returns false when nothing
   * is loaded or when the view is not the current snapshot instance, so edits on a stale view are
   * ignored. Otherwise it rebuilds the snapshot with the updated display state and the current
   * configuration.
   */
  public boolean editContents(@NotNull ContentsView contentsView, DiffSide side, int location, int modifier) {
    threadChecker.assertEdt();

    synchronized (lock) {
      if (this.contents == null) {
        return false;
      }
      if (this.contents != contentsView) {
        return false;
      }

      DisplayState newState = this.contents.displayState.update(location, modifier, side);
      ComputedContents oldContents = this.contents;
      setContents(buildContents(
        oldContents.diffState,
        oldContents.input,
        oldContents.bindings,
        oldContents.model,
        oldContents.moves,
        oldContents,
        oldContents.sequence,
        oldContents.owner,
        oldContents.leftSideInfo,
        oldContents.rightSideInfo,
        newState,
        state
      ), oldContents);
    }

    return true;
  }

  /**
   * Filters the bindings against the current input first, so the comparison is made between
   * effective bindings. Equal bindings return false. Otherwise the diff state is rebuilt with the
   * new bindings and the display state is kept.
   */
  public final boolean updateOptions(@NotNull Bindings bindings) {
    threadChecker.assertEdt();

    synchronized (lock) {
      if (contents == null) {
        return false;
      }

      bindings = resolveFilter(bindings, contents.input);
      if (Bindings.isEqual(bindings, contents.bindings)) {
        return false;
      }

      SideDiffState diffState = SideDiffState.withBindings(contents.diffState, bindings);

      ComputedContents oldContents = contents;
      setContents(buildContents(
        diffState,
        oldContents.input,
        bindings,
        oldContents.model,
        oldContents.moves,
        oldContents,
        oldContents.sequence,
        oldContents.owner,
        oldContents.leftSideInfo,
        oldContents.rightSideInfo,
        oldContents.displayState,
        state
      ), oldContents);
    }

    return true;
  }

  /**
   * Returns false when the comparison, whitespace mode and move detection all match the
   * configuration. The configuration is still updated when nothing is loaded, and the call then
   * also returns false. The diff is recomputed outside the lock with CancelToken.NONE, so it runs
   * to the end. The result is committed only if the snapshot it started from is still current.
   */
  public final boolean setWhitespaceMode(@NotNull WhitespaceMode whitespaceMode) throws CancelledException {
    threadChecker.assertNotEdt();

    ModelConfiguration conf;
    ComputedContents oldContents;
    ComputedContents contents;
    synchronized (lock) {
      Comparison newComparison = comparisonContext.getComparison();
      boolean detectMoves = comparisonContext.getMoveDetection().isEnabled();
      if (newComparison.equals(state.comparison) && whitespaceMode == state.whitespaceMode &&
          detectMoves == state.detectMoves) {
        return false;
      }

      conf = new ModelConfiguration(
        state.lines,
        newComparison,
        whitespaceMode,
        state.enabled,
        state.filter,
        state.flag,
        detectMoves
      );
      this.state = conf;
      oldContents = contents = this.contents;
      if (contents == null) {
        return false;
      }
    }

    // Synchronization: we will not block EDT during recomputation.
    ContentsInput contentsInput = contents.getInput();

    // A fresh owner here makes replaceBlocks calls from the previous owner return false once this
    // result is committed.
    ComputedContents result = computeContents(
      contentsInput,
      contents.bindings,
      conf,
      contents,
      contents.sequence,
      new Object(),
      conf.whitespaceMode,
      conf.comparison,
      null,
      CancelToken.NONE
    );

    synchronized (lock) {
      setContents(result, oldContents);
    }

    return true;
  }

  /**
   * Swaps in a new move list with optimistic retries. It returns false when move detection is off
   * or the current snapshot belongs to another owner. The new snapshot is built outside the lock
   * and committed if the base is unchanged. If the snapshot changed but still has this owner, for
   * example after another replaceBlocks by the same owner, the loop rebuilds on the newer
   * snapshot.
   */
  public final boolean replaceBlocks(@NotNull Object owner, @NotNull List<Move> moves) {
    threadChecker.assertNotEdt();

    while (true) {
      ComputedContents oldContents;

      synchronized (lock) {
        if (!state.detectMoves) {
          return false;
        }

        oldContents = this.contents;
        if (!isOwnedBy(oldContents, owner)) {
          return false;
        }
      }

      ComputedContents contents = withMoves(oldContents, moves);

      synchronized (lock) {
        if (this.contents == oldContents) {
          setContents(contents, oldContents);
          return true;
        } else if (isOwnedBy(this.contents, owner)) {
          // Loop
        } else {
          // Contents was changed from the outside, and we are not the owner anymore -
          // it's not safe to modify model at this point.
          return false;
        }
      }
    }
  }

  /**
   * Reads the input through reader and recomputes. A null reader clears the snapshot and reports
   * whether one was shown. A null whitespace mode keeps the configured one. The configuration is
   * refreshed from comparisonContext before reading, so it changes even when the reload is later
   * skipped.
   */
  protected final boolean reloadContents(@Nullable ContentsReader reader,
                                         @NotNull Bindings bindings,
                                         @Nullable WhitespaceMode whitespaceMode,
                                         boolean ignoreFilter,
                                         boolean forceUpdate,
                                         @NotNull CancelToken cancelToken
  ) throws IOException, CancelledException {
    threadChecker.assertNotEdt();

    ContentsInput contentsInput;
    ComputedContents oldContents;
    ModelConfiguration conf;

    synchronized (lock) {
      oldContents = this.contents;

      if (reader == null) {
        boolean changed = this.contents != null;
        setContents(null, null);
        return changed;
      }

      // Apply our whitespace mode.
      if (whitespaceMode == null)
        whitespaceMode = state.whitespaceMode;

      state =
        new ModelConfiguration(
          state.lines,
          comparisonContext.getComparison(),
          whitespaceMode,
          state.enabled,
          state.filter,
          state.flag,
          comparisonContext.getMoveDetection().isEnabled()
        );
      conf = state;
    }

    // Synchronization: we will not block EDT during recomputation.
    contentsInput = reader.read(ignoreFilter);
    // The reload is skipped, returning false, when source, side texts and flags, version,
    // comparison and move detection all match the current snapshot and forceUpdate is not set. The
    // whitespace mode is not part of this check.
    ContentsInput oldInput = oldContents != null ? oldContents.getInput() : null;
    if (oldInput != null && contentsInput != null && sameContentsData(contentsInput, oldInput) &&
        contentsInput.version == oldInput.version
        && Comparison.isSame(oldContents.configuration.comparison, conf.comparison)
        && oldContents.configuration.detectMoves == conf.detectMoves && !forceUpdate) {
      return false;
    }

    threadChecker.assertNotEdt();

    ComputedContents result = null;
    // A reader that yields no input leaves result null, so the snapshot is cleared below and the
    // call returns true.
    if (contentsInput != null) {
      // Sequence is reset to 0 for a reload, whereas saveContents and setWhitespaceMode keep the
      // old sequence.
      result = computeContents(
        contentsInput,
        bindings,
        conf,
        oldContents,
        0,
        new Object(),
        whitespaceMode,
        conf.comparison,
        null,
        cancelToken
      );
    }
    LOG.info("Updating contents to " + result);
    synchronized (lock) {
      setContents(result, oldContents);
    }

    return true;
  }

  /**
   * Recomputes after a save, based on oldContents. A null input clears the snapshot only if
   * oldContents is still current. The comparison is taken straight from comparisonContext rather
   * than from the configuration. It returns null when cancelled; otherwise it returns the result
   * even if setContents dropped it as obsolete.
   */
  @Nullable
  protected final ComputedContents saveContents(@Nullable ContentsInput contentsInput,
                                                @NotNull Bindings bindings,
                                                @NotNull WhitespaceMode whitespaceMode,
                                                @Nullable DisplayStateInitializer displayStateInitializer,
                                                @NotNull ComputedContents oldContents,
                                                @NotNull CancelToken cancelToken
  ) throws CancelledException {
    threadChecker.assertNotEdt();

    // Synchronization: we will not block EDT during recomputation.
    ModelConfiguration conf;
    synchronized (lock) {
      if (contentsInput == null) {
        setContents(null, oldContents);
        return null;
      }

      conf = state;
    }

    ComputedContents result;
    try {
      result = computeContents(
        contentsInput,
        bindings,
        conf,
        oldContents,
        oldContents.sequence,
        new Object(),
        whitespaceMode,
        comparisonContext.getComparison(),
        displayStateInitializer,
        cancelToken
      );
    } catch (BlocksException blocksException) {
      // Before rethrowing, the recent same-file snapshots and the new input are dumped, when a
      // dump folder is set.
      dumpHistory("changes-view-non-continuous", contentsInput);
      throw blocksException;
    }
    // A token cancelled after the computation finished still discards the result without
    // committing it.
    if (cancelToken.isCancelled()) {
      return null;
    }

    LOG.info("Updating contents after save to " + result);
    synchronized (lock) {
      setContents(result, oldContents);
    }

    return result;
  }

  /**
   * Unlike the public getters, this makes no thread assertion and can be called from background
   * code.
   */
  @Nullable
  protected final ComputedContents getCurrentContents() {
    synchronized (lock) {
      return contents;
    }
  }

  /**
   * Runs computeBlocks with no cancellation and turns a CancelCheckException into an
   * UncheckedException.
   */
  @NotNull
  private static List computeBlocksUnchecked(
    @NotNull TextLines leftLines,
    @NotNull TextLines rightLines,
    @NotNull WhitespaceMode whitespaceMode,
    @NotNull List allChanges,
    @NotNull Comparison comparison,
    @NotNull Object taskKey,
    @NotNull MoveComputer moveComputer
  ) {
    try {
      return computeBlocks(leftLines, rightLines, whitespaceMode, allChanges, comparison, taskKey, moveComputer,
                           CancelChecker.NONE);
    } catch (CancelCheckException ex) {
      throw new UncheckedException(ex);
    }
  }

  /**
   * Assembles a snapshot from a diff state and a display state. It creates display lines for the
   * left sequence (left numbering only), the right sequence (right numbering only) and the merged
   * sequence (both). It derives the two-column blocks from the left and right lines and the
   * compact spans from the merged lines, indexes the changed blocks per display line, and packs
   * everything with the side flags into ComputedContents.
   */
  @NotNull
  private static ComputedContents buildContents(@NotNull SideDiffState diffState,
                                                @NotNull ContentsInput contentsInput,
                                                @NotNull Bindings bindings,
                                                ModelData model,
                                                @NotNull List<Move> moves,
                                                @Nullable ComputedContents previousContents,
                                                int fileSequence,
                                                @NotNull Object owner,
                                                @Nullable SideInfo leftSideInfo,
                                                @Nullable SideInfo rightSideInfo,
                                                @NotNull DisplayState displayState,
                                                @NotNull ModelConfiguration conf) {
    List<SequenceBlock> sequenceChangeBlocks = model.getBlocks();
    SideText left = contentsInput.getLeft();
    SideText right = contentsInput.getRight();
    // Anchors are carried over only when the same file is shown again.
    boolean sameFile = previousContents != null && previousContents.input.hasSameIdentity(contentsInput);
    // Anchors from the previous snapshot are reused only for the same identity; otherwise new
    // Anchors are seeded from the configuration's lines.
    SideSequence leftSequence = diffState.getSequence(Side.LEFT);
    SideSequence rightSequence = diffState.getSequence(Side.RIGHT);
    SideSequence mergedSequence = diffState.getMergedSequence();
    SideLines leftLines = createSideLines(leftSequence, displayState,
                                          sameFile ? previousContents.leftContents.anchors : new Anchors(conf.lines),
                                          true, false);
    SideLines rightLines = createSideLines(rightSequence, displayState,
                                           sameFile ? previousContents.rightContents.anchors : new Anchors(conf.lines),
                                           false, true);
    SideLines mergedLines = createSideLines(mergedSequence, displayState,
                                            sameFile ? previousContents.mergedContents.anchors : new Anchors(conf.lines),
                                            true, true);
    // Equality means each left cell is shown on the same display line as the left text line it
    // carries, so left cells and left lines map one-to-one. The same holds for the right side
    // below.
    Preconditions.assertTrue(Arrays.equals(leftLines.lineByCell, leftLines.lineByLeftLine));
    Preconditions.assertTrue(Arrays.equals(rightLines.lineByCell, rightLines.lineByRightLine));
    List<ChangeBlock> sequenceBlocks =
      createSequenceBlocks(sequenceChangeBlocks, moves, leftLines, rightLines, () -> conf.toString());
    List<ChangeBlock> changedBlocks = sequenceBlocks.stream()
      .filter(block -> block.getType() != ChangeType.unchanged)
      .collect(Collectors.toList());
    List<ChangeSpan> compactBlocks = createCompactBlocks(sequenceChangeBlocks, moves, mergedLines);
    List<ChangeSpan> changedCompactBlocks = compactBlocks.stream()
      .filter(block -> block.getType() != ChangeType.unchanged)
      .collect(Collectors.toList());
    // Indexes cover the display lines, including meta and folded lines, because the count is the
    // length of the texts array.
    BlockIndex leftIndex = indexBlocks(changedBlocks, Side.LEFT, leftLines.texts.length);
    BlockIndex rightIndex = indexBlocks(changedBlocks, Side.RIGHT, rightLines.texts.length);
    SideContents leftContents = new SideContents(leftLines.lineKinds, leftLines.lineCells,
                                                 Preconditions.checkNotNull(leftLines.cellByLine),
                                                 Preconditions.checkNotNull(leftLines.lineByCell),
                                                 leftLines.texts, leftLines.metas, leftIndex,
                                                 leftSideInfo != null, Side.LEFT, sequenceBlocks,
                                                 Preconditions.checkNotNull(leftLines.anchors), diffState);
    SideContents rightContents = new SideContents(rightLines.lineKinds, rightLines.lineCells,
                                                  Preconditions.checkNotNull(rightLines.cellByLine),
                                                  Preconditions.checkNotNull(rightLines.lineByCell),
                                                  rightLines.texts, rightLines.metas, rightIndex,
                                                  rightSideInfo != null, Side.RIGHT, sequenceBlocks,
                                                  Preconditions.checkNotNull(rightLines.anchors), diffState);
    LineRanges mergedContents = new LineRanges(mergedLines.lineKinds, mergedLines.lineCells, mergedLines.cellByLine,
                                               mergedLines.lineByCell, mergedLines.texts, mergedLines.metas,
                                               compactBlocks, changedCompactBlocks,
                                               Preconditions.checkNotNull(mergedLines.anchors), diffState);
    // Each flag is set when either side has it.
    boolean binary = left.isBinary() || right.isBinary();
    boolean truncated = left.isTruncated() || right.isTruncated();
    boolean skipped = left.isSkipped() || right.isSkipped();
    return new ComputedContents(contentsInput, model, moves, diffState.getLineBlocks(), diffState, bindings, fileSequence, owner,
                                binary, truncated, skipped, contentsInput.isLeftWritable(),
                                contentsInput.isRightWritable(), contentsInput.getRevision(), changedBlocks,
                                sequenceBlocks, leftContents, rightContents, mergedContents, leftSideInfo,
                                rightSideInfo, displayState, conf);
  }

  private static BlockIndex indexBlocks(@Nullable List<ChangeBlock> blocks, @NotNull Side side, int lineCount) {
    BlockIndex index = BlockIndex.create();
    if (blocks == null) {
      return index;
    }
    for (ChangeBlock block : blocks) {
      int start = block.startFor(side);
      int end = block.endFor(side);
      Preconditions.assertTrue(start >= 0 && start <= lineCount && end >= 0 && end <= lineCount);
      if (end <= start) {
        // An empty block is registered on the lines around it.
        if (start < lineCount) {
          index.put(start, block);
        }
        if (end > 0) {
          index.put(end - 1, block);
        }
        continue;
      }
      for (int line = start; line < end; line ++) {
        index.put(line, block);
      }
    }
    return index;
  }

  /**
   * Drops all bindings when the left side is missing but values are bound, or when the right side
   * is missing but attributes are bound. In every other case the bindings are returned unchanged.
   */
  private static Bindings resolveFilter(@NotNull Bindings bindings, @NotNull ContentsInput contentsInput) {
    if (!contentsInput.left.exists() && !bindings.getValues().isEmpty() ||
        !contentsInput.right.exists() && !bindings.getAttributes().isEmpty()) {
      return Bindings.EMPTY;
    }
    return bindings;
  }

  /**
   * True for an empty text or for one line without a separator. For example, "abc" gives true,
   * "abc\n" gives false, and any two-line text gives false.
   */
  private static boolean hasNoLineBreaks(SideText side) {
    TextLines lines = side.getLines();
    return lines.isEmpty() ||
      (lines.size() == 1 && !LineEnding.hasLineSeparator(lines.get(0)));
  }

  /**
   * Compares the full text together with the binary, truncated and skipped flags.
   */
  private static boolean sameSideState(SideText left, SideText right) {
    return left.text.equals(right.text) &&
          left.isBinary() == right.isBinary() &&
          left.isTruncated() == right.isTruncated() &&
          left.isSkipped() == right.isSkipped();
  }

  /**
   * Inputs count as the same data only when their sources are equal and both sides match by
   * sameSideState.
   */
  private static boolean sameContentsData(ContentsInput left, ContentsInput right) {
    boolean sameSource = Objects.equals(left.getSource(), right.getSource());
    if (!sameSource) {
      return false;
    }

    return sameSideState(left.getLeft(), right.getLeft()) && sameSideState(left.getRight(), right.getRight());
  }

  /**
   * Diffs the two sides and, if requested, detects moved blocks. Skipped sides, binary sides with
   * binary comparison turned off, and a binary/text mix all return a model with null blocks, no
   * markers and no moves. Token cancellation is checked through the CancelChecker and reported as
   * CancelledException.
   */
  @NotNull
  private static MoveResult computeMoveResult(@NotNull ContentsInput contentsInput,
                                              @NotNull MoveComputer moveComputer,
                                              @NotNull WhitespaceMode whitespaceMode,
                                              @NotNull Comparison comparison,
                                              boolean detectMoves,
                                              @NotNull Object taskKey,
                                              @NotNull CancelToken cancelToken
  ) throws CancelledException {
    SideText left = contentsInput.getLeft();
    SideText right = contentsInput.getRight();

    if (left.isSkipped() || right.isSkipped()) {
      return new MoveResult(new ModelData(null, comparison), null, List.of());
    }

    if (!compareBinaryFiles.getValue() && (left.isBinary() || right.isBinary())) {
      return new MoveResult(new ModelData(null, comparison), null, List.of());
    }
    if (left.isBinary() != right.isBinary()) {
      return new MoveResult(new ModelData(null, comparison), null, List.of());
    }

    TextLines leftLines = left.getLines();
    TextLines rightLines = right.getLines();

    TextPair texts = new TextPair(leftLines, rightLines);

    DiffModes diffModes = comparison.getModes();
    DiffOptions diffOptions = comparison.getOptions();

    try {
      // The checker ignores its argument and only polls the token, so cancellation is noticed at
      // the points where the differ or move computer call it.
      CancelChecker cancel = i -> {
        if (cancelToken.isCancelled()) {
          throw new CancelCheckException();
        }
      };
      DiffSettings diffSettings = new DiffSettings(texts, diffModes, cancel, diffOptions.getMode());
      ChangeSet changeSet = Differ.compute(leftLines, rightLines, whitespaceMode, diffSettings.build(), comparison, true, cancel);

      // Moves are computed only when detection is on. The same cancel checker applies, so a
      // cancelled token stops move detection as well.
      List moves = detectMoves ? moveComputer.computeMoves(taskKey, changeSet, cancel) : List.of();
      return new MoveResult(new ModelData(changeSet.getBlocks(), comparison), changeSet.getMarkers(), moves);
    } catch (CancelCheckException ex) {
      throw new CancelledException(ex);
    }
  }

  /**
   * Creates a display state from the snapshot's diff state and model blocks, with the enabled flag
   * and filter taken from the given configuration.
   */
  @NotNull
  private static DisplayState createDisplayState(@NotNull ComputedContents contents,
                                                 @NotNull ModelConfiguration conf
  ) {
    return
      DisplayState.create(
        contents.diffState,
        contents.model.getBlocks(),
        conf.enabled,
        conf.filter
      );
  }

  /**
   * True when the text ends with either line-break character.
   */
  private static boolean endsWithLineBreak(String s) {
    return s.endsWith("\n") || s.endsWith("\r") || s.endsWith("\r\n");
  }

  /**
   * Converts sequence blocks, given as inclusive cell ranges per side, into half-open display-line
   * blocks on the left and right views. Gaps in front of a block become unchanged blocks, and so
   * does the tail when both sides still have lines. The result is checked for continuity and then
   * given its move spans. Null sequence blocks yield one unchanged block over all display lines of
   * both sides.
   */
  @NotNull
  private static List<ChangeBlock> createSequenceBlocks(
    @Nullable List<SequenceBlock> sequenceChangeBlocks,
    @NotNull List<Move> moves,
    SideLines leftSide,
    SideLines rightSide,
    Supplier<String> configuration) {
    int[] leftLines = leftSide.lineByLeftLine;
    int sequenceLeftLines = leftSide.lineCount;
    int[] rightLines = rightSide.lineByRightLine;
    int sequenceRightLines = rightSide.lineCount;

    if (sequenceChangeBlocks == null) {
      return Collections.singletonList(new ChangeBlock(0, 0, sequenceLeftLines, 0, sequenceRightLines, ChangeType.unchanged,
                                                       null));
    }

    List<ChangeBlock> allBlocks = new ArrayList<>();
    Map<SequenceBlock, ChangeBlock> blockBySequence = new IdentityHashMap<>();

    // We will identify gaps between fragments and insert them as Unchanged blocks

    int prevLeftLine = -1;
    // The prev values hold the last display line already covered on each side; -1 means nothing is
    // covered yet.
    int prevRightLine = -1;

    int blockId = 0;
    for (SequenceBlock block : sequenceChangeBlocks) {
      int leftFrom = block.getLeftFrom();
      int rightFrom = block.getRightFrom();
      int leftTo = block.getLeftTo();
      int rightTo = block.getRightTo();

      Preconditions.check(!dumpEnabled || isRangeVisible(leftSide, leftFrom, leftTo), "createChangeSideBlocks.leftCompactResultVisibility");
      Preconditions.check(!dumpEnabled || isRangeVisible(rightSide, rightFrom, rightTo), "createChangeSideBlocks.rightCompactResultVisibility");

      // The ranges are inclusive, so an empty side is encoded as to = from - 1. For example,
      // leftFrom 5 and leftTo 4 give a leftCount of 0.
      int leftCount = leftTo - leftFrom + 1;
      int rightCount = rightTo - rightFrom + 1;

      // A cell index equal to the map length means "after the last cell" and resolves to the
      // side's display line count.
      int fromLeftLine = getLineStart(leftFrom, leftLines, sequenceLeftLines);
      int fromRightLine = getLineStart(rightFrom, rightLines, sequenceRightLines);

      Preconditions.assertTrue(fromLeftLine >= 0 && fromRightLine >= 0);
      // The last line includes meta lines that directly follow the last cell. For an empty range
      // it is the start minus one, so an end of last + 1 equals the start.
      int toLeftLine = findLastLine(leftFrom, leftTo, fromLeftLine, leftLines, leftSide.cellByLine);
      int toRightLine = findLastLine(rightFrom, rightTo, fromRightLine, rightLines, rightSide.cellByLine);
      Preconditions.assertTrue((toLeftLine >= 0 || (toLeftLine == -1 && leftTo < leftFrom)) &&
                        (toRightLine >= 0 || (toRightLine == -1 && rightTo < rightFrom)));

      // A gap is detected on the left side only. If the left side has a gap while the right side
      // has not moved past its previous end, the state is reported as a StateHashException.
      if (fromLeftLine > prevLeftLine + 1) {
        if (fromRightLine <= prevRightLine) {
          throw new StateHashException("rightFrom > lastRight: leftFrom=" + fromLeftLine +
                                            ";leftTo=" + toLeftLine +
                                            ";rightFrom=" + fromRightLine +
                                            ";rightTo=" + toRightLine +
                                            ";lastLeft=" + prevLeftLine +
                                            ";lastRight=" + prevRightLine);
        }
        // Example: if the previous block ended at left 2 and right 3 and this one starts at left 6
        // and right 8, the unchanged block covers left 3..6 and right 4..8, half-open.
        allBlocks.add(new ChangeBlock(blockId++, prevLeftLine + 1, fromLeftLine,
                                      prevRightLine + 1, fromRightLine, ChangeType.unchanged, null));
      }

      ChangeType type;
      // The type follows the cell counts: no left cells means added, no right cells means removed,
      // both non-empty means modified. A block with both sides empty fails the assertion.
      if (leftCount == 0) {
        Preconditions.assertTrue(rightCount > 0);
        type = ChangeType.added;
      } else if (rightCount == 0) {
        type = ChangeType.removed;
      } else {
        type = ChangeType.modified;
      }

      // Ends are exclusive, so an empty side yields start == end at the position where the
      // insertion or removal happens.
      ChangeBlock changedBlock = new ChangeBlock(blockId++, fromLeftLine, toLeftLine + 1, fromRightLine, toRightLine + 1,
                                            type, wrapBlock(block));

      allBlocks.add(changedBlock);
      blockBySequence.put(block, changedBlock);

      prevLeftLine = toLeftLine;
      prevRightLine = toRightLine;
    }

    // A trailing unchanged block is added only if both sides still have lines. If only the left
    // side does, the assertion accepts it only when no block covered a left line or the last left
    // display text is empty.
    if (prevLeftLine < sequenceLeftLines - 1) {
      if (prevRightLine < sequenceRightLines - 1) {
        allBlocks.add(new ChangeBlock(blockId, prevLeftLine + 1, sequenceLeftLines,
                                      prevRightLine + 1, sequenceRightLines, ChangeType.unchanged, null));
      } else {
        boolean endsWithSeparator = "".equals(leftSide.texts[leftSide.texts.length - 1]);
        Preconditions.assertTrue(prevLeftLine == -1 || endsWithSeparator);
      }
    }

    // When the blocks are inconsistent, each printed line shows its cell index, "*" for meta
    // lines, and the escaped text, followed by the configuration and the raw sequence blocks.
    throwBlocksInconsistency(allBlocks,
                             l -> "["+ leftSide.cellByLine[l] + (leftSide.metas[l] != null ? "*" : "") +"] " + UrlUtil.escape(leftSide.texts[l]),
                             r -> "["+ rightSide.cellByLine[r] + (rightSide.metas[r] != null ? "*" : "") +"] " + UrlUtil.escape(rightSide.texts[r]),
                             () -> {
                               StringBuilder sb = new StringBuilder();
                               sb.append(configuration.get());

                               sb.append("\nSEQUENCE BLOCKS\n");
                               for (SequenceBlock b : sequenceChangeBlocks) {
                                 sb.append("leftFrom=").append(b.getLeftFrom());
                                 sb.append(";leftTo=").append(b.getLeftTo());
                                 sb.append(";rightFrom=").append(b.getRightFrom());
                                 sb.append(";rightTo=").append(b.getRightTo());
                                 sb.append("\n");
                               }
                               return sb.toString();
                             });
    // Moves are attached after the continuity check, because attaching replaces blocks in the list
    // with copies that carry move spans.
    attachMovesBothSides(allBlocks, blockBySequence, moves, leftSide, rightSide);

    return allBlocks;
  }

  @NotNull
  private static Anchors remapAnchors(@NotNull Anchors oldAnchors, int newLines, @NotNull int[] lineByPosition, int[] positionByLine) {
    Anchors newAnchors = new Anchors(oldAnchors.tokens);
    for (Token token : (List<Token>)oldAnchors.tokens) {
      Hit anchor = oldAnchors.get(token);
      if (anchor == null) {
        continue;
      }

      int position = Math.min(anchor.position, lineByPosition.length - 1);
      int line = lineByPosition[position];
      Preconditions.assertTrue(line < newLines);

      int remaining = anchor.span;
      while (line < positionByLine.length - 1 && remaining > 0 && positionByLine[line + 1] == -1) {
        line ++;
        remaining --;
      }

      newAnchors.put(token, line, position, anchor.span);
    }

    return newAnchors;
  }

  /**
   * Builds spans on the merged single-column view, in which a change shows its left lines followed
   * by its right lines. Each span is [begin, middle, end): for modified, the left part is
   * begin..middle and the right part middle..end; for removed, middle equals end; for added, begin
   * equals middle. Gaps become unchanged spans with middle equal to start. Null input yields an
   * empty list.
   */
  @NotNull
  private static List<ChangeSpan> createCompactBlocks(
    @Nullable List<SequenceBlock> compactChangeBlocks,
    @NotNull List<Move> moves,
    SideLines sequenceLines) {
    if (compactChangeBlocks == null) {
      return Collections.emptyList();
    }

    int[] leftLines = sequenceLines.lineByLeftLine;
    int[] rightLines = sequenceLines.lineByRightLine;
    int sequenceSize = sequenceLines.lineCount;

    List<ChangeSpan> allBlocks = new ArrayList<>();
    Map<SequenceBlock, ChangeSpan> blockBySequence = new IdentityHashMap<>();

    // We will identify gaps between fragments and insert them as Unchanged blocks

    int prevLine = 0;

    int blockId = 0;
    for (SequenceBlock block : compactChangeBlocks) {
      int leftFrom = block.getLeftFrom();
      int rightFrom = block.getRightFrom();

      // The inclusive ends are clamped to the last cell of the merged map, so a range running past
      // the sequence ends at its last cell.
      int leftTo = Math.min(block.getLeftTo(), leftLines.length - 1);
      int rightTo = Math.min(block.getRightTo(), rightLines.length - 1);

      int leftCount = leftTo - leftFrom + 1;
      int rightCount = rightTo - rightFrom + 1;

      int fromLeftLine = getLineStart(leftFrom, leftLines, sequenceSize);
      int fromRightLine = getLineStart(rightFrom, rightLines, sequenceSize);

      int toLeftLine = findLastLine(leftFrom, leftTo, fromLeftLine, leftLines, sequenceLines.cellByLine);
      int toRightLine = findLastLine(rightFrom, rightTo, fromRightLine, rightLines, sequenceLines.cellByLine);

      ChangeType type;
      int beginLine;
      int middleLine;
      int endLine;
      if (leftCount > 0 && rightCount > 0) {
        Preconditions.assertTrue(fromLeftLine < toRightLine); // Swapped change blocks are not expected here

        beginLine = fromLeftLine;
        middleLine = fromRightLine;
        endLine = toRightLine + 1;

        type = ChangeType.modified;

        Preconditions.assertTrue(fromLeftLine <= toLeftLine && toLeftLine == fromRightLine - 1 &&
                   fromRightLine <= toRightLine);
      } else if (leftCount > 0 && rightCount == 0) {
        beginLine = fromLeftLine;
        middleLine = toLeftLine + 1;
        endLine = toLeftLine + 1;

        type = ChangeType.removed;

        Preconditions.assertTrue(fromLeftLine <= toLeftLine && fromRightLine > toRightLine);
      } else if (leftCount == 0 && rightCount > 0) {
        beginLine = fromRightLine;
        middleLine = fromRightLine;
        endLine = toRightLine + 1;

        type = ChangeType.added;

        Preconditions.assertTrue(fromRightLine <= toRightLine && fromLeftLine > toLeftLine);
      } else {
        // A block with no cells on either side cannot be placed and is rejected.
        throw new UncheckedException();
      }

      // prevLine is the end of the last span and starts at 0, so any lines before the first change
      // become an unchanged span.
      if (beginLine > prevLine) {
        allBlocks.add(new ChangeSpan(blockId++, prevLine, prevLine, beginLine, ChangeType.unchanged, null));
      }

      ChangeSpan changedBlock = new ChangeSpan(blockId++, beginLine, middleLine, endLine, type, wrapBlock(block));

      allBlocks.add(changedBlock);
      blockBySequence.put(block, changedBlock);

      prevLine = endLine;
    }

    // Closes the view with an unchanged span when lines remain after the last change.
    if (prevLine < sequenceSize) {
      allBlocks.add(new ChangeSpan(blockId, prevLine, prevLine, sequenceSize, ChangeType.unchanged, null));
    }

    // Compact spans receive move spans from both sides in one list per span, unlike the two-column
    // blocks.
    attachMovesToCompact(allBlocks, blockBySequence, moves, sequenceLines);

    return allBlocks;
  }

  /**
   * Checks an inclusive cell range. An empty range (to < from) counts as visible.
   */
  private static boolean isRangeVisible(SideLines side, int from, int to) {
    for (int ti = from; ti <= to; ti ++) {
      if (!side.visibleCells.get(ti)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Lays out display lines for one sequence. A visible cell gives one text line plus one meta line
   * per attached meta. Each run of hidden cells collapses into one folded meta line. Along the way
   * it records cell to display line (hidden cells point at their folded line), side line to
   * display line for the requested sides, and cell visibility. The inverse map sets -1 for meta
   * lines, and anchors are remapped onto the new layout.
   */
  @NotNull
  private static SideLines createSideLines(
    @NotNull SideSequence side,
    @NotNull DisplayState display,
    @Nullable Anchors oldAnchors,
    boolean leftLineNumbers,
    boolean rightLineNumbers
  ) {
    int sequenceLines = side.size();
    List<LineKind> lineTypes = new ArrayList<LineKind>();
    List<Integer> lineCells = new ArrayList<>();
    List<String> lineTexts = new ArrayList<String>();
    List<Object> lineMetas = new ArrayList<Object>();

    // Cell in sequence when line was used to display it (in compact mode).
    // Note that one cell can occur twice in this case (multi-line cell).
    int[] lineByLeftLine = null;
    int[] lineByRightLine = null;
    if (leftLineNumbers) {
      lineByLeftLine = newFilledArray(side.getLeftLineCount(), -1);
    }
    if (rightLineNumbers) {
      lineByRightLine = newFilledArray(side.getRightLineCount(), -1);
    }


    // Lines by cell. This will allow for easier finding of first or last line of cell, if necessary.
    int[] lineByCell = newFilledArray(side.size(), -1);

    // Visibility per cell, later used by isRangeVisible to check that change blocks cover only
    // visible cells.
    BitSet isCellVisible = new BitSet(sequenceLines);

    boolean hasMetaLines = false;
    // Start of the current run of hidden cells, or -1 when no run is open.
    int hiddenRangeStart = -1;

    for (int cell = 0; cell < sequenceLines; cell ++) {
      // Visibility is decided on the merged-cell index, which is also what lineCells records for
      // the text line.
      int line = side.getMergedCell(cell);

      boolean cellVisible = display.isVisible(line);
      isCellVisible.set(cell, cellVisible);
      if (!cellVisible) {
        if (hiddenRangeStart == -1) {
          hiddenRangeStart = cell;
        }
      } else {
        // A visible cell first closes any open hidden run, so the folded line comes before this
        // cell's text line.
        addFoldedLine(hiddenRangeStart, cell, sequenceLines, lineTypes, lineCells, lineTexts, lineMetas, side,
                       lineByLeftLine, lineByRightLine, lineByCell);

        // The current size is the index this cell's text line is about to get.
        mapSideLine(cell, side, lineByLeftLine, lineTexts.size(), Side.LEFT);
        mapSideLine(cell, side, lineByRightLine, lineTexts.size(), Side.RIGHT);
        lineByCell[cell] = lineTexts.size();


        Object[] metas = side.getMetas(cell);
        String text = side.getText(cell);

        // A break is added to text that lacks one when more cells follow or when meta lines follow
        // it. The assertion accepts a missing break before later cells only on a side's last line
        // or where the cell has no line on one side. Text that already ends with a break, or the
        // last cell's text without metas, is kept as is.
        boolean hasLineBreak = false;
        // Either text and meta-text is followed by \n or meta-text follows text
        if (cell < sequenceLines - 1 && !endsWithLineBreak(text)) {
          Preconditions.assertTrue(side.getLeftLine(cell) == -1 || side.getLeftLine(cell) == side.getLeftLineCount() - 1 ||
                     side.getRightLine(cell) == -1 || side.getRightLine(cell) == side.getRightLineCount() - 1);

          hasLineBreak = true;
        } else if (metas.length > 0 && !endsWithLineBreak(text)) {
          hasLineBreak = true;
        }
        lineTypes.add(LineKind.text);
        lineCells.add(line);
        appendLine(text, lineTexts, hasLineBreak);
        lineMetas.add(null);

        for (int i = 0, len = metas.length; i < len; i++) {
          // Every meta line ends with a break except the last meta of the last cell.
          hasLineBreak = i < len - 1 || cell < sequenceLines - 1;

          Object meta = metas[i];
          lineTypes.add(LineKind.meta);
          lineCells.add(-1);
          appendLine("", lineTexts, hasLineBreak);
          lineMetas.add(meta);
          hasMetaLines = true;
        }


        hiddenRangeStart = -1;
      }
    }

    // Closes a hidden run that reaches the end of the sequence. tillCell equals the cell count, so
    // the folded line gets no break.
    addFoldedLine(hiddenRangeStart, sequenceLines, sequenceLines, lineTypes, lineCells, lineTexts, lineMetas, side,
                   lineByLeftLine, lineByRightLine, lineByCell);

    int lines = lineTypes.size();

    // Maps each display line back to the first cell shown on it. Meta lines have no cell and keep
    // -1.
    int[] sequenceLineByVisibleLine = invertIndexMap(lineByCell, lines, hasMetaLines);
    Anchors newAnchors = oldAnchors != null ? remapAnchors(oldAnchors, lines, lineByCell, sequenceLineByVisibleLine) : null;

    return new SideLines(
      lines,
      lineTypes.toArray(LineKind[]::new),
      lineCells.stream().mapToInt(Integer::intValue).toArray(),
      sequenceLineByVisibleLine,
      lineByCell,
      lineTexts.toArray(String[]::new),
      lineMetas.toArray(Object[]::new),
      lineByLeftLine,
      lineByRightLine,
      isCellVisible,
      newAnchors
    );
  }

  // Adds one placeholder line for a range of hidden cells.
  private static void addFoldedLine(
    int fromCell,
    int tillCell,
    int cells,
    List<LineKind> lineTypes,
    List<Integer> lineCells,
    List<String> lineTexts,
    List<Object> lineMetas,
    SideSequence side,
    int[] lineByLeftLine,
    int[] lineByRightLine,
    int[] lineByCell
  ) {
    // Adds one folded meta line for the hidden cells fromCell up to but not including tillCell,
    // and points every left line, right line and cell in that run at it. For example, hidden cells
    // 4 to 8 with tillCell 9 give FoldedLines(5, 4, 9). The line ends with a break only when
    // visible cells follow. It does nothing when no run is open.
    if (fromCell == -1 || tillCell - fromCell < 1) {
      return;
    }

    boolean appendBreak = tillCell < cells;
    int line = lineTexts.size();
    if (lineByLeftLine != null) {
      for (int cell = fromCell; cell < tillCell; cell ++) {
        int sideLine = side.getLeftLine(cell);
        if (sideLine < 0) {
          continue;
        }

        lineByLeftLine[sideLine] = line;
      }
    }
    if (lineByRightLine != null) {
      for (int cell = fromCell; cell < tillCell; cell ++) {
        int sideLine = side.getRightLine(cell);
        if (sideLine < 0) {
          continue;
        }

        lineByRightLine[sideLine] = line;
      }
    }
    for (int cell = fromCell; cell < tillCell; cell ++) {
      lineByCell[cell] = line;
    }
    lineTypes.add(LineKind.meta);
    lineCells.add(-1);

    appendLine("", lineTexts, appendBreak);
    lineMetas.add(new FoldedLines(tillCell - fromCell, fromCell, tillCell));
  }

  /**
   * Records the display line for one cell's side line. It does nothing when that side is not
   * tracked, when the cell is out of range, or when the cell has no line on that side. The
   * assertion requires each side line to be mapped only once.
   */
  private static void mapSideLine(int cell, @NotNull SideSequence side, @Nullable int[] lineCells, int line, @NotNull Side sideId) {
    if (lineCells == null) {
      return;
    }

    if (cell < 0 || cell >= side.size()) {
      return;
    }

    int sideLine = sideId.isLeft() ? side.getLeftLine(cell) : side.getRightLine(cell);
    if (sideLine < 0) {
      return;
    }

    Preconditions.assertTrue(lineCells[sideLine] == -1);

    lineCells[sideLine] = line;
  }

  /**
   * Appends a display line and decides its terminator. The first line gets "\n" when a break is
   * needed. Later lines copy the separator that TextUtil.getLineSeparator finds on the previous
   * line. A bare "\n" without a break after a line ending in "\r" is stored as "\r". Otherwise the
   * assertion forbids a "\r" line end followed by text starting with "\n".
   */
  private static void appendLine(String text, List<String> lineTexts, boolean appendBreak) {
    if (lineTexts.isEmpty()) {
      if (!appendBreak) {
        lineTexts.add(text);
      } else {
        lineTexts.add(text +"\n");
      }
    } else {
      String lastLine = lineTexts.getLast();
      lastLine = TextUtil.getLineSeparator(lastLine);
      if (appendBreak) {
        lineTexts.add(text + lastLine);
      } else if (lastLine.endsWith("\r") && text.equals("\n")) {
        LOG.warn("Adjusting line from \\n to \\r, to be compatible with SWT StyledText.");
        lineTexts.add("\r");
      } else {
        Preconditions.assertTrue(!lastLine.endsWith("\r") || !text.startsWith("\n"));
        lineTexts.add(text);
      }
    }
  }

  /**
   * Inverts a cell to line map into line to first cell. For example, [0, 1, 1, 2] gives [0, 1, 3].
   * Without meta lines, the map may rise by at most one step per cell and every line must be
   * reached; with meta lines, unreached lines keep -1. Reached lines must start at strictly
   * increasing cells.
   */
  @NotNull
  private static int[] invertIndexMap(int[] lineByPosition, int lines, boolean hasMetaLines) {
    int[] positionByLine = newFilledArray(lines, -1);
    for (int position = 0; position < lineByPosition.length; position ++) {
      int line = lineByPosition[position];
      Preconditions.assertTrue(line >= 0);

      Preconditions.assertTrue(hasMetaLines ||
                 position == 0 || lineByPosition[position] <= lineByPosition[position - 1] + 1);

      if (positionByLine[line] == -1) {
        positionByLine[line] = position;
      }
    }

    for (int line = 1; line < positionByLine.length; line ++) {
      int position = positionByLine[line];
      Preconditions.assertTrue((hasMetaLines && position == -1) || (position >= 0 && positionByLine[line - 1] < position));
    }

    return positionByLine;
  }

  @NotNull
  private static int[] newFilledArray(int size, int value) {
    int[] a = new int[size];
    Arrays.fill(a, value);
    return a;
  }

  @NotNull
  private static List[] newListArray(int length) {
    return new List[length];
  }

  /**
   * Returns the display line where a cell begins. For example, with 10 cells in the map and cell
   * 10, the result is lineCount, so a range at the very end starts after the last line.
   */
  private static int getLineStart(int sequenceLine, int[] lines, int lineCount) {
    return sequenceLine == lines.length ? lineCount : lines[sequenceLine];
  }

  /**
   * Returns the last display line of an inclusive cell range, counting the meta lines that
   * directly follow its last cell. For example, if lines[7] is 5, cells[6] and cells[7] are -1 and
   * cells[8] is 6, the result is 7. An empty range returns firstLine - 1.
   */
  private static int findLastLine(int firstSequenceLine, int lastSequenceLine,
                                  int firstLine,
                                  int[] lines, int[] cells) {
    Preconditions.assertTrue(firstSequenceLine <= lastSequenceLine + 1);

    if (lastSequenceLine < firstSequenceLine) {
      return firstLine - 1;
    }

    int lastLine = lines[lastSequenceLine];

    // Multi-line cell
    while (lastLine < cells.length - 1 && cells[lastLine + 1] == -1) {
      lastLine ++;
    }
    return lastLine;
  }

  /**
   * Linear search for the change block whose side range encloses a half-open cell range. The
   * block's inclusive end is compared as end + 1 for that reason. The map is identity-based, so if
   * several blocks enclose the range, which one is returned depends on iteration order. It throws
   * when none encloses it.
   */
  @NotNull
  private static Object findBlockForRange(@NotNull Map<SequenceBlock, ?> blockBySequence,
                                          int cellFrom, int cellTo, @NotNull Side side
  ) {
    for (Map.Entry<SequenceBlock, ?> entry : blockBySequence.entrySet()) {
      SequenceBlock sequenceBlock = entry.getKey();

      if (sequenceBlock.getFrom(side) <= cellFrom && cellTo <= sequenceBlock.getTo(side) + 1) {
        // Found enclosing block
        return entry.getValue();
      }
    }

    throw new UncheckedException();
  }

  /**
   * Turns a half-open cell range into a half-open display-line range. The end includes the meta
   * lines after the last cell, and an empty range yields from == to.
   */
  @NotNull
  private static LineRange computeMoveRange(int sideFromCell, int sideToCell, int[] lines, int sequenceLines,
                                            int[] cells) {
    int fromLine = getLineStart(sideFromCell, lines, sequenceLines);
    int toLine = findLastLine(sideFromCell, sideToCell - 1, fromLine, lines, cells) + 1;
    return new LineRange(fromLine, toLine);
  }

  /**
   * Each move adds a MOVED span on the left and on the right of the enclosing compact spans, each
   * pointing to the other side's block index and line range. Every span that received moves is
   * then replaced by a copy whose range is filled out with DEFAULT pieces; spans without moves
   * stay untouched.
   */
  private static void attachMovesToCompact(@NotNull List<ChangeSpan> blocks,
                                           @NotNull Map<SequenceBlock, ? extends ChangeSpan> blockBySequence,
                                           @NotNull List<Move> moves,
                                           @NotNull SideLines sequenceLines
  ) {
    if (moves.isEmpty()) {
      return;
    }

    Map<ChangeSpan, List<MoveSpan>> blockMoves = new IdentityHashMap<>();

    for (Move move : moves) {
      ChangeSpan leftBlock = (ChangeSpan)findBlockForRange(blockBySequence, move.getLeftFrom(), move.getLeftTo(), Side.LEFT);
      ChangeSpan rightBlock = (ChangeSpan)findBlockForRange(blockBySequence, move.getRightFrom(), move.getRightTo(), Side.RIGHT);
      LineRange leftRange = computeMoveRange(move.getLeftFrom(), move.getLeftTo(), sequenceLines.lineByLeftLine,
                                             sequenceLines.lineCount, sequenceLines.cellByLine);
      LineRange rightRange =
        computeMoveRange(move.getRightFrom(), move.getRightTo(), sequenceLines.lineByRightLine, sequenceLines.lineCount,
                         sequenceLines.cellByLine);

      MoveTarget rightTarget = new MoveTarget(rightBlock.getIndex(), rightRange.getFrom(), rightRange.getTo(), move.getMoveId());
      MoveTarget leftTarget = new MoveTarget(leftBlock.getIndex(), leftRange.getFrom(), leftRange.getTo(), move.getMoveId());

      blockMoves.computeIfAbsent(leftBlock, b -> new ArrayList<MoveSpan>())
        .add(
          createMovedBlock(leftRange, rightTarget, move.getDetail(), Side.LEFT, move.getLeftFrom(),
                           sequenceLines.lineByLeftLine));
      blockMoves.computeIfAbsent(rightBlock, b -> new ArrayList<MoveSpan>())
        .add(
          createMovedBlock(rightRange, leftTarget, move.getDetail(), Side.RIGHT, move.getRightFrom(),
                           sequenceLines.lineByRightLine));
    }

    for (int blockIx = 0; blockIx < blocks.size(); blockIx ++) {
      ChangeSpan oldBlock = blocks.get(blockIx);

      List<MoveSpan> moveBlocks = fillDefaultBlocks(oldBlock.getStart(),
                                                    oldBlock.getEnd(),
                                                    blockMoves.get(oldBlock));
      if (!moveBlocks.isEmpty()) {
        blocks.set(blockIx, new ChangeSpan(oldBlock.getIndex(),
                                           oldBlock.getStart(), oldBlock.getMiddle(), oldBlock.getEnd(),
                                           oldBlock.getType(), oldBlock.getSequenceBlock(), moveBlocks));
      }
    }
  }

  /**
   * Same procedure as for compact spans, but left and right move spans are kept apart and attached
   * to the left and right halves of each two-column block. A block is replaced if either half
   * received a move.
   */
  private static void attachMovesBothSides(@NotNull List<ChangeBlock> blocks,
                                           @NotNull Map<SequenceBlock, ? extends ChangeBlock> blockBySequence,
                                           @NotNull List<Move> moves,
                                           @NotNull SideLines leftSide,
                                           @NotNull SideLines rightSide
  ) {
    if (moves.isEmpty()) {
      return;
    }

    Map<ChangeBlock, List<MoveSpan>> leftBlockMoves = new IdentityHashMap<ChangeBlock, List<MoveSpan>>();
    Map<ChangeBlock, List<MoveSpan>> rightBlockMoves = new IdentityHashMap<ChangeBlock, List<MoveSpan>>();

    for (Move move : moves) {
      ChangeBlock leftBlock = (ChangeBlock)findBlockForRange(blockBySequence, move.getLeftFrom(), move.getLeftTo(), Side.LEFT);
      ChangeBlock rightBlock = (ChangeBlock)findBlockForRange(blockBySequence, move.getRightFrom(), move.getRightTo(), Side.RIGHT);
      LineRange leftRange = computeMoveRange(move.getLeftFrom(), move.getLeftTo(), leftSide.lineByLeftLine,
                                             leftSide.lineCount, leftSide.cellByLine);
      LineRange rightRange = computeMoveRange(move.getRightFrom(), move.getRightTo(), rightSide.lineByRightLine,
                                              rightSide.lineCount, rightSide.cellByLine);

      MoveTarget rightTarget = new MoveTarget(rightBlock.getIndex(), rightRange.getFrom(), rightRange.getTo(), move.getMoveId());
      MoveTarget leftTarget = new MoveTarget(leftBlock.getIndex(), leftRange.getFrom(), leftRange.getTo(), move.getMoveId());

      leftBlockMoves.computeIfAbsent(leftBlock, b -> new ArrayList<MoveSpan>())
        .add(
          createMovedBlock(leftRange, rightTarget, move.getDetail(), Side.LEFT, move.getLeftFrom(),
                           leftSide.lineByLeftLine));
      rightBlockMoves.computeIfAbsent(rightBlock, b -> new ArrayList<MoveSpan>())
        .add(
          createMovedBlock(rightRange, leftTarget, move.getDetail(), Side.RIGHT, move.getRightFrom(),
                           rightSide.lineByRightLine));
    }

    for (int blockIx = 0; blockIx < blocks.size(); blockIx ++) {
      ChangeBlock oldBlock = blocks.get(blockIx);

      List<MoveSpan> left =
        fillDefaultBlocks(oldBlock.getLeftStart(), oldBlock.getLeftEnd(), leftBlockMoves.get(oldBlock));
      List<MoveSpan> right =
        fillDefaultBlocks(oldBlock.getRightStart(), oldBlock.getRightEnd(), rightBlockMoves.get(oldBlock));
      if (!left.isEmpty() || !right.isEmpty()) {
        blocks.set(blockIx, new ChangeBlock(oldBlock.getIndex(),
                                            oldBlock.getLeftStart(), oldBlock.getLeftEnd(), oldBlock.getRightStart(),
                                            oldBlock.getRightEnd(), oldBlock.getType(), oldBlock.getSequenceBlock(),
                                            left, right));
      }
    }
  }

  /**
   * Splits from..to into moved pieces and DEFAULT pieces in between, after sorting a copy of the
   * input by start. For example, 10..20 with moves [12, 15) and [17, 18) gives DEFAULT 10..12,
   * MOVED, DEFAULT 15..17, MOVED, DEFAULT 18..20. The assertion rejects overlapping moves or moves
   * outside the range. No moves give an empty list, which callers treat as "leave the block as
   * is".
   */
  @NotNull
  private static List<MoveSpan> fillDefaultBlocks(
    int from,
    int to,
    @Nullable List<MoveSpan> movedBlocks) {
    if (movedBlocks == null || movedBlocks.isEmpty()) {
      return List.of();
    }

    movedBlocks = new ArrayList<>(movedBlocks);
    movedBlocks.sort(Comparator.comparingInt(MoveSpan::getStart));

    List<MoveSpan> defaultBlocks = new ArrayList<>(movedBlocks.size() * 2 + 1);

    int blockFrom = from;
    for (MoveSpan moveBlock : movedBlocks) {
      Preconditions.assertTrue(moveBlock.getStart() >= blockFrom && moveBlock.getEnd() <= to);
      if (blockFrom < moveBlock.getStart()) {
        defaultBlocks.add(new MoveSpan(MovedBlockKind.DEFAULT, blockFrom, moveBlock.getStart(), null, null));
      }
      defaultBlocks.add(moveBlock);
      blockFrom = moveBlock.getEnd();
    }

    if (blockFrom < to) {
      defaultBlocks.add(new MoveSpan(MovedBlockKind.DEFAULT, blockFrom, to, null, null));
    }

    return defaultBlocks;
  }

  /**
   * Wraps a display-line range as a MOVED span that targets the other side, with per-line markers
   * taken from the move detail when there is one.
   */
  @NotNull
  private static MoveSpan createMovedBlock(@NotNull LineRange range,
                                           @NotNull MoveTarget target,
                                           @Nullable MoveDetail detail,
                                           @NotNull Side side,
                                           int sideFrom,
                                           int[] lines
  ) {
    return new MoveSpan(
      MovedBlockKind.MOVED,
      range.getFrom(),
      range.getTo(),
      target,
      mapMoveLines(detail, side, sideFrom, range, lines)
    );
  }

  @Nullable
  private static List[] mapMoveLines(@Nullable MoveDetail detail,
                                     @NotNull Side side,
                                     int rangeFrom,
                                     @NotNull LineRange sideRange,
                                     int[] sideLines
  ) {
    if (detail == null) {
      return null;
    }

    List[] positionMoves = side.isLeft() ? detail.getLeftMarkers() : detail.getRightMarkers();
    List[] lineMoves = newListArray(sideRange.getTo() - sideRange.getFrom());
    for (int i = 0; i < positionMoves.length; i ++) {
      lineMoves[sideLines[rangeFrom + i] - sideRange.getFrom()] = positionMoves[i];
    }
    return lineMoves;
  }

  /**
   * Runs move detection on a given change list. Both sides are normalized for the whitespace mode,
   * and the comparison option is adjusted to what the detector finds in the texts. An empty change
   * list returns an empty list without any work. If normalization fails with a StateHashException,
   * the whole computation is retried with WhitespaceMode.None.
   */
  @NotNull
  private static List computeBlocks(
    @NotNull TextLines leftLines,
    @NotNull TextLines rightLines,
    @NotNull WhitespaceMode whitespaceMode,
    @NotNull List allChanges,
    @NotNull Comparison comparison,
    @NotNull Object taskKey,
    @NotNull MoveComputer moveComputer,
    @NotNull CancelChecker cancel
  ) throws CancelCheckException {
    if (allChanges.isEmpty()) {
      return List.of();
    }

    CompareOption compareOption = comparison.adjust(CompareOptionDetector.detect(leftLines, rightLines));

    NormalizedLines leftNormalized;
    NormalizedLines rightNormalized;
    try {
      leftNormalized = NormalizedLines.create(leftLines, whitespaceMode);
      rightNormalized = NormalizedLines.create(rightLines, whitespaceMode);
    } catch (StateHashException ex) {
      // Retry without whitespace handling.
      return computeBlocks(leftLines, rightLines, WhitespaceMode.None, allChanges, comparison, taskKey, moveComputer, cancel);
    }

    // The changes are copied into a new list for the change set, and no line markers are supplied.
    ArrayList blocks = new ArrayList<>(allChanges);
    ChangeSet extended = new ChangeSet(leftNormalized, rightNormalized,
                                       blocks, new LineMarkers(Collections.emptyList()), compareOption);
    return moveComputer.computeMoves(taskKey, extended, cancel);
  }

  @NotNull
  private static SequenceBlockRef wrapBlock(@NotNull SequenceBlock block) {
    return new SequenceBlockRef(block);
  }

  /**
   * Builds a StateHashException whose message names the operation and the configuration, with the
   * original failure as its cause.
   */
  private static StateHashException stateError(String operation, TextLines left, TextLines right, ModelConfiguration conf,
                                               RuntimeException ex) {
    return new StateHashException("state-and-hashes2;" + operation + ";configuration=(" + conf + ")", ex);
  }
}

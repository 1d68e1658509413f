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

  private static final IntProperty contextLines = new ContextLinesPropDesc();
  private static final BooleanProperty blockMovesEnabled = new BlockMovesPropDesc();

  protected static final Logger LOG = LoggerFactory.getLogger("sc.changesview.model");

  public static @Nullable TextOptions applyDefaultFilter(@Nullable TextOptions filter) {
    return TextOptions.withContextLines(filter, contextLines.getValue());
  }

  private static Path dumpDirectory;
  private static boolean dumpEnabled = true;

  private static final int MAX_DUMP_HISTORY = 5;

  public static void setDumpDirectory(Path dir) {
    dumpDirectory = dir;
  }

  public static void setDumpEnabled(boolean enabled) {
    dumpEnabled = enabled;
  }

  public static int computeSideTextLength(@NotNull TextContent content, int line) {
    SideContents diffSide = (SideContents)content;
    SideDiffState diffState = diffSide.diffState;
    Side side = diffSide.side;
    int lineOffset = 0;
    int lineSeq = diffSide.sequenceIndexByLine[line];
    for (int k = 0; k < lineSeq; k ++) {
      lineOffset += diffState.getText(diffState.getLine(k, side), side).length();
    }
    return lineOffset;
  }

  public static void throwBlocksInconsistency(List<ChangeBlock> blocks, @Nullable Function<Integer, String> leftLines, @Nullable Function<Integer, String> rightLines, @Nullable Supplier<String> configuration) {
    int prevLeftTo = 0;
    int prevRightTo = 0;
    for (ChangeBlock block : blocks) {
      int leftFrom = block.getLeftStart();
      int leftTo = block.getLeftEnd();
      int rightFrom = block.getRightStart();
      int rightTo = block.getRightEnd();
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
      prevLeftTo = leftTo;
      prevRightTo = rightTo;
    }
  }

  protected static ContentsInput createContents(@NotNull FilterFactory fwpsSettings,
                                                @NotNull FileSource leftFile,
                                                @NotNull FileSource rightFile,
                                                @Nullable FilePath leftFilePath,
                                                @Nullable FilePath rightFilePath,
                                                @Nullable TextOptions leftCharset,
                                                @Nullable TextOptions rightCharset,
                                                @Nullable LineEnding leftContentType,
                                                @Nullable LineEnding rightContentType,
                                                @Nullable LineEnding forcedLeftType,
                                                @Nullable LineEnding forcedRightType,
                                                boolean weakLeftType,
                                                boolean weakRightType,
                                                @NotNull CancelToken pm,
                                                @NotNull ContentsFactory stateGraph,
                                                boolean ignoreFilter
  ) throws IOException, CancelledException {
    SideText leftSide = loadSide(fwpsSettings, leftFile, leftCharset, leftContentType, pm, ignoreFilter);
    SideText rightSide = loadSide(fwpsSettings, rightFile, rightCharset, rightContentType, pm, ignoreFilter);

    return buildFileContents(
      leftFilePath, rightFilePath, leftContentType, rightContentType,
      forcedLeftType, forcedRightType, weakLeftType, weakRightType,
      stateGraph, ignoreFilter,
      leftSide, rightSide
    );
  }

  private static ContentsInput buildFileContents(
    @Nullable FilePath leftFilePath,
    @Nullable FilePath rightFilePath,
    @Nullable LineEnding leftContentType,
    @Nullable LineEnding rightContentType,
    @Nullable LineEnding forcedLeftType,
    @Nullable LineEnding forcedRightType,
    boolean weakLeftType,
    boolean weakRightType,
    @NotNull ContentsFactory stateGraph,
    boolean ignoreFilter,
    SideText left,
    SideText right
  ) {
    LineEnding leftType = left.lineEnding;
    LineEnding rightType = right.lineEnding;
    // Sides without line breaks borrow the separator of the given type or of the other side.
    LineSeparatorWriter leftSepWriter = leftType.supplyLineSeparatorWriter();
    LineSeparatorWriter rightSepWriter = rightType.supplyLineSeparatorWriter();
    if (hasNoLineBreaks(left)) {
      if (leftSepWriter == null && forcedLeftType != null) {
        leftSepWriter = forcedLeftType.supplyLineSeparatorWriter();
      }

      if (leftSepWriter == null && rightSepWriter != null) {
        leftSepWriter = rightSepWriter;
      }
    }
    if (hasNoLineBreaks(right)) {
      if (rightSepWriter == null && forcedRightType != null) {
        rightSepWriter = forcedRightType.supplyLineSeparatorWriter();
      }

      if (rightSepWriter == null && leftSepWriter != null) {
        rightSepWriter = leftSepWriter;
      }
    }

    String nonEditableReason = null;
    boolean hasLineWriters = leftSepWriter != null && rightSepWriter != null;
    if (leftType == LineEnding.MIXED || rightType == LineEnding.MIXED) {
      nonEditableReason = "Not editable because of mixed line-endings.";
    }

    return stateGraph.createFileContents(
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

  @NotNull
  private static SideText loadSide(
    @NotNull FilterFactory fwpsSettings,
    @NotNull FileSource path,
    @Nullable TextOptions charset,
    @Nullable LineEnding forcedContentType,
    @NotNull CancelToken pm,
    boolean ignoreFilter
  ) throws IOException, CancelledException {
    int requestedLinesCount = !ignoreFilter ? contextLines.getValue() : 0;

    Walker walker = Walker.load(
      path,
      charset,
      forcedContentType,
      !ignoreFilter ? fwpsSettings.createFilter(path, charset) : null,
      false,
      requestedLinesCount,
      pm
    );
    return new SideText(walker.getLines(), walker.getCharset(), walker.getStatus(), !walker.isWritable(),
                        walker.getLineEnding());
  }

  @NotNull
  final MoveComputer changeComputer;
  @NotNull
  private final ComparisonContext comparisonContext;

  @NotNull
  final Toggle threadChecker;

  // MT safe: lock this. I/O operations are to be performed outside of this lock. Contents update operations
  // should try to update contents, but verify that contents have not been replaced in concurrent thread

  final Object lock = new Object();

  private final List<ComputedContents> history = new LinkedList<>();

  private static boolean isOwnedBy(@Nullable ComputedContents contents, @NotNull Object owner) {
    return contents != null && contents.owner == owner;
  }

  @NotNull
  ModelConfiguration state;

  @Nullable
  ComputedContents contents;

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

  private static void writeSideFile(@NotNull SideText side, @NotNull Path output) throws IOException {
    StringBuilder sb = new StringBuilder();
    TextLines lines = side.getLines();
    for (int i = 0; i < lines.size(); i++) {
      sb.append(lines.get(i));
    }
    Files.writeString(output, sb.toString());
  }

  private void dumpHistory(@NotNull String dumpName, @NotNull ContentsInput skipContents) {
    if (dumpDirectory == null) {
      return;
    }

    try {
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

  private ComputedContents computeContents(@NotNull ContentsInput contentsInput,
                                           @NotNull Bindings bindings,
                                           @NotNull ModelConfiguration conf,
                                           @Nullable ComputedContents previousContents,
                                           int fileSequence,
                                           @NotNull Object owner,
                                           @NotNull WhitespaceMode whitespaceMode,
                                           @NotNull Comparison comparison,
                                           @Nullable DisplayStateInitializer displayStateInitializer,
                                           @NotNull CancelToken pm
  ) throws CancelledException {
    threadChecker.hide();

    MoveResult move = computeMoveResult(contentsInput, changeComputer, whitespaceMode, comparison, conf.detectMoves, owner, pm);
    TextLines basis = contentsInput.getLeft().getLines();
    TextLines batch = contentsInput.getRight().getLines();
    try {
      Column[][] leftColumns = ColumnBuilder.build(basis, whitespaceMode);
      Column[][] rightColumns = ColumnBuilder.build(batch, whitespaceMode);

      List<SequenceBlock> sequenceChangeBlocks = move.getModel().getBlocks();

      int countMovesLeft = basis.size();
      int countMovesRight = batch.size();
      List[] movesLeft = newListArray(countMovesLeft);
      List[] movesRight = newListArray(countMovesRight);
      LineMoves moves = move.getMoves();
      if (moves != null) {
        moves.fill(
          (seq, block) -> movesLeft[seq] = block,
          (seq, block) -> movesRight[seq] = block,
          countMovesLeft,
          countMovesRight
        );
      }

      Bindings effectiveBindings = resolveFilter(bindings, contentsInput);
      ModelData model = move.getModel();

      SideDiffState p =
        SideDiffState.create(
          basis,
          batch,
          leftColumns,
          rightColumns,
          sequenceChangeBlocks,
          movesLeft,
          movesRight,
          whitespaceMode,
          effectiveBindings
        );

      // The diff state must reproduce both loaded sides.
      Preconditions.assertTrue(TextLines.of(p.getTexts(Side.LEFT)).equals(basis));
      Preconditions.assertTrue(TextLines.of(p.getTexts(Side.RIGHT)).equals(batch));

      SideInfo leftSideInfo = getSideInfo(contentsInput, Side.LEFT);
      SideInfo rightSideInfo = getSideInfo(contentsInput, Side.RIGHT);

      DisplayState displayState = DisplayState.create(p, sequenceChangeBlocks, conf.enabled, conf.filter);

      if (displayStateInitializer != null) {
        displayState = displayStateInitializer.initialize(p, displayState);
      }

      return buildContents(
        p,
        contentsInput,
        effectiveBindings,
        model,
        move.getMoveList(),
        previousContents,
        fileSequence,
        owner,
        leftSideInfo,
        rightSideInfo,
        displayState,
        conf
      );
    } catch (StateHashException ex) {
      throw ex;
    } catch (RuntimeException ex) {
      LOG.error("Failure for " + contentsInput);
      throw stateError("computeContents", contentsInput.getLeft().getLines(), contentsInput.getRight().getLines(), conf, ex);
    }
  }

  @NotNull
  private ComputedContents withBlocks(@NotNull ComputedContents old, @NotNull List<Move> moves) {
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

  private void setContents(@Nullable ComputedContents contents, @Nullable ComputedContents replacedContents) {
    Preconditions.assertTrue(Thread.holdsLock(lock));
    if (LOG.isDebugEnabled()) {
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

    if (this.contents != null) {
      history.add(this.contents);
    }
    while (history.size() > MAX_DUMP_HISTORY) {
      history.removeFirst();
    }
    this.contents = contents;
  }

  protected AbstractChangesModel(@NotNull List arguments,
                                 @NotNull MoveComputer changeComputer,
                                 @NotNull ComparisonContext comparisonContext,
                                 @NotNull Toggle threadChecker) {
    this.changeComputer = changeComputer;
    this.comparisonContext = comparisonContext;
    this.threadChecker = threadChecker;

    state =
      new ModelConfiguration(arguments, comparisonContext.getComparison(), WhitespaceMode.None, false, FilterMode.ALL, true,
                             comparisonContext.getMoveDetection().isEnabled());
  }

  @Nullable
  protected SideInfo createSideInfo(@NotNull Side side, @NotNull ContentsInput contentsInput) {
    return null;
  }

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
    threadChecker.show();

    synchronized (lock) {
      return state.enabled;
    }
  }

  public final void setEnabled(boolean enabled) {
    threadChecker.show();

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

  public void clearContents() {
    LOG.info("Clearing contents");
    threadChecker.show();

    synchronized (lock) {
      setContents(null, null);
    }
  }

  @Nullable
  public ContentsView getContents() {
    threadChecker.show();

    ComputedContents contents;
    synchronized (lock) {
      contents = this.contents;
    }

    return contents;
  }

  @NotNull
  public WhitespaceMode getWhitespaceMode() {
    threadChecker.show();

    WhitespaceMode whitespaceMode;
    synchronized (lock) {
      whitespaceMode = state.whitespaceMode;
    }

    return whitespaceMode;
  }

  public boolean editContents(@NotNull ContentsView contentsView, DiffSide side, int location, int modifier) {
    threadChecker.show();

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

  public final boolean updateOptions(@NotNull Bindings bindings) {
    threadChecker.show();

    synchronized (lock) {
      if (contents == null) {
        return false;
      }

      bindings = resolveFilter(bindings, contents.input);
      if (Bindings.isEqual(bindings, contents.bindings)) {
        return false;
      }

      SideDiffState p = SideDiffState.withBindings(contents.diffState, bindings);

      ComputedContents oldContents = contents;
      setContents(buildContents(
        p,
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

  public final boolean setWhitespaceMode(@NotNull WhitespaceMode whitespaceMode) throws CancelledException {
    threadChecker.hide();

    ModelConfiguration conf;
    ComputedContents oldContents;
    ComputedContents contents;
    synchronized (lock) {
      Comparison newComparison = comparisonContext.getComparison();
      boolean newTwoWay = comparisonContext.getMoveDetection().isEnabled();
      if (newComparison.equals(state.comparison) && whitespaceMode == state.whitespaceMode &&
          newTwoWay == state.detectMoves) {
        return false;
      }

      conf = new ModelConfiguration(
        state.lines,
        newComparison,
        whitespaceMode,
        state.enabled,
        state.filter,
        state.flag,
        newTwoWay
      );
      this.state = conf;
      oldContents = contents = this.contents;
      if (contents == null) {
        return false;
      }
    }

    // Synchronization: we will not block EDT during recomputation.
    ContentsInput contentsInput = contents.getInput();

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

  public final boolean replaceBlocks(@NotNull Object owner, @NotNull List<Move> blocks) {
    threadChecker.hide();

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

      ComputedContents contents = withBlocks(oldContents, blocks);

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

  protected final boolean reloadContents(@Nullable ContentsReader stateGraph,
                                         @NotNull Bindings bindings,
                                         @Nullable WhitespaceMode whitespaceMode,
                                         boolean ignoreFilter,
                                         boolean forceUpdate,
                                         @NotNull CancelToken pm
  ) throws IOException, CancelledException {
    threadChecker.hide();

    ContentsInput contentsInput;
    ComputedContents oldContents;
    ModelConfiguration conf;

    synchronized (lock) {
      oldContents = this.contents;

      if (stateGraph == null) {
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
    contentsInput = stateGraph.read(ignoreFilter);
    ContentsInput oldInput = oldContents != null ? oldContents.getInput() : null;
    if (oldInput != null && contentsInput != null && sameContentsData(contentsInput, oldInput) &&
        contentsInput.version == oldInput.version
        && Comparison.isSame(oldContents.configuration.comparison, conf.comparison)
        && oldContents.configuration.detectMoves == conf.detectMoves && !forceUpdate) {
      return false;
    }

    threadChecker.hide();

    ComputedContents result = null;
    if (contentsInput != null) {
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
        pm
      );
    }
    LOG.info("Updating contents to " + result);
    synchronized (lock) {
      setContents(result, oldContents);
    }

    return true;
  }

  @Nullable
  protected final ComputedContents saveContents(@Nullable ContentsInput contentsInput,
                                                @NotNull Bindings bindings,
                                                @NotNull WhitespaceMode whitespaceMode,
                                                @Nullable DisplayStateInitializer displayStateInitializer,
                                                @NotNull ComputedContents oldContents,
                                                @NotNull CancelToken pm
  ) throws CancelledException {
    threadChecker.hide();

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
        pm
      );
    } catch (BlocksException blocksException) {
      dumpHistory("changes-view-non-continuous", contentsInput);
      throw blocksException;
    }
    if (pm.isCancelled()) {
      return null;
    }

    LOG.info("Updating contents after save to " + result);
    synchronized (lock) {
      setContents(result, oldContents);
    }

    return result;
  }

  @Nullable
  protected final ComputedContents getCurrentContents() {
    synchronized (lock) {
      return contents;
    }
  }

  @NotNull
  private static List computeBlocksUnchecked(
    @NotNull TextLines leftLines,
    @NotNull TextLines rightLines,
    @NotNull WhitespaceMode whitespaceMode,
    @NotNull List allChanges,
    @NotNull Comparison comparison,
    @NotNull Object taskKey,
    @NotNull MoveComputer changeComputer
  ) {
    try {
      return computeBlocks(leftLines, rightLines, whitespaceMode, allChanges, comparison, taskKey, changeComputer,
                           CancelChecker.NONE);
    } catch (CancelCheckException ex) {
      throw new UncheckedException(ex);
    }
  }

  @NotNull
  private static ComputedContents buildContents(@NotNull SideDiffState p,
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
    SideSequence leftSequence = p.getSequence(Side.LEFT);
    SideSequence rightSequence = p.getSequence(Side.RIGHT);
    SideSequence mergedSequence = p.getMergedSequence();
    SideLines leftLines = createSideLines(leftSequence, displayState,
                                          sameFile ? previousContents.leftContents.anchors : new Anchors(conf.lines),
                                          true, false);
    SideLines rightLines = createSideLines(rightSequence, displayState,
                                           sameFile ? previousContents.rightContents.anchors : new Anchors(conf.lines),
                                           false, true);
    SideLines mergedLines = createSideLines(mergedSequence, displayState,
                                            sameFile ? previousContents.mergedContents.index : new Anchors(conf.lines),
                                            true, true);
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
    BlockIndex leftIndex = indexBlocks(changedBlocks, Side.LEFT, leftLines.texts.length);
    BlockIndex rightIndex = indexBlocks(changedBlocks, Side.RIGHT, rightLines.texts.length);
    SideContents leftContents = new SideContents(leftLines.lineKinds, leftLines.lineCells,
                                                 (int[])Preconditions.checkNotNull(leftLines.cellByLine),
                                                 (int[])Preconditions.checkNotNull(leftLines.lineByCell),
                                                 leftLines.texts, leftLines.metas, leftIndex,
                                                 leftSideInfo != null, Side.LEFT, sequenceBlocks,
                                                 (Anchors)Preconditions.checkNotNull(leftLines.anchors), p);
    SideContents rightContents = new SideContents(rightLines.lineKinds, rightLines.lineCells,
                                                  (int[])Preconditions.checkNotNull(rightLines.cellByLine),
                                                  (int[])Preconditions.checkNotNull(rightLines.lineByCell),
                                                  rightLines.texts, rightLines.metas, rightIndex,
                                                  rightSideInfo != null, Side.RIGHT, sequenceBlocks,
                                                  (Anchors)Preconditions.checkNotNull(rightLines.anchors), p);
    LineRanges mergedContents = new LineRanges(mergedLines.lineKinds, mergedLines.lineCells, mergedLines.cellByLine,
                                               mergedLines.lineByCell, mergedLines.texts, mergedLines.metas,
                                               compactBlocks, changedCompactBlocks,
                                               (Anchors)Preconditions.checkNotNull(mergedLines.anchors), p);
    boolean binary = left.isBinary() || right.isBinary();
    boolean truncated = left.isTruncated() || right.isTruncated();
    boolean skipped = left.isSkipped() || right.isSkipped();
    return new ComputedContents(contentsInput, model, moves, p.getLineBlocks(), p, bindings, fileSequence, owner,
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

  private static Bindings resolveFilter(@NotNull Bindings bindings, @NotNull ContentsInput contentsInput) {
    if (!contentsInput.left.exists() && !bindings.getValues().isEmpty() ||
        !contentsInput.right.exists() && !bindings.getAttributes().isEmpty()) {
      return Bindings.EMPTY;
    }
    return bindings;
  }

  private static boolean hasNoLineBreaks(SideText side) {
    TextLines lines = side.getLines();
    return lines.isEmpty() ||
      (lines.size() == 1 && !LineEnding.hasLineSeparator(lines.get(0)));
  }

  private static boolean sameSideState(SideText left, SideText right) {
    return left.text.equals(right.text) &&
          left.isBinary() == right.isBinary() &&
          left.isTruncated() == right.isTruncated() &&
          left.isSkipped() == right.isSkipped();
  }

  private static boolean sameContentsData(ContentsInput left, ContentsInput right) {
    boolean sameCharset = Objects.equals(left.getSource(), right.getSource());
    if (!sameCharset) {
      return false;
    }

    boolean sameSideState = sameSideState(left.getLeft(), right.getLeft()) && sameSideState(left.getRight(), right.getRight());
    return sameSideState;
  }

  @NotNull
  private static MoveResult computeMoveResult(@NotNull ContentsInput contentsInput,
                                              @NotNull MoveComputer changeComputer,
                                              @NotNull WhitespaceMode whitespaceMode,
                                              @NotNull Comparison comparison,
                                              boolean twoWay,
                                              @NotNull Object taskKey,
                                              @NotNull CancelToken pm
  ) throws CancelledException {
    SideText left = contentsInput.getLeft();
    SideText right = contentsInput.getRight();

    if (left.isSkipped() || right.isSkipped()) {
      return new MoveResult(new ModelData(null, comparison), null, List.of());
    }

    if (!blockMovesEnabled.getValue() && (left.isBinary() || right.isBinary())) {
      return new MoveResult(new ModelData(null, comparison), null, List.of());
    }
    if (left.isBinary() != right.isBinary()) {
      return new MoveResult(new ModelData(null, comparison), null, List.of());
    }

    TextLines leftLines = left.getLines();
    TextLines rightLines = right.getLines();

    TextPair requiredChanges = new TextPair(leftLines, rightLines);

    DiffModes diffModes = comparison.getModes();
    DiffOptions diffOptions = comparison.getOptions();

    try {
      CancelChecker cancel = i -> {
        if (pm.isCancelled()) {
          throw new CancelCheckException();
        }
      };
      DiffSettings diffSettings = new DiffSettings(requiredChanges, diffModes, cancel, diffOptions.getMode());
      ChangeSet modifiedChanges = Differ.compute(leftLines, rightLines, whitespaceMode, diffSettings.build(), comparison, true, cancel);

      List allChanges = twoWay ? changeComputer.computeMoves(taskKey, modifiedChanges, cancel) : List.of();
      return new MoveResult(new ModelData(modifiedChanges.getBlocks(), comparison), modifiedChanges.getMoves(), allChanges);
    } catch (CancelCheckException ex) {
      throw new CancelledException(ex);
    }
  }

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

  private static boolean endsWithLineBreak(String s) {
    return s.endsWith("\n") || s.endsWith("\r") || s.endsWith("\r\n");
  }

  @NotNull
  private static List<ChangeBlock> createSequenceBlocks(
    @Nullable List<SequenceBlock> sequenceChangeBlocks,
    @NotNull List<Move> moves,
    SideLines leftSide,
    SideLines rightSide,
    Supplier<String> lineLogger) {
    int[] leftLines = leftSide.lineByLeftLine;
    int sequenceLeftLines = leftSide.lineCount;
    int[] rightLines = rightSide.lineByRightLine;
    int sequenceRightLines = rightSide.lineCount;

    if (sequenceChangeBlocks == null) {
      return Collections.singletonList(new ChangeBlock(0, 0, sequenceLeftLines, 0, sequenceRightLines, ChangeType.unchanged,
                                                       null));
    }

    List<ChangeBlock> allBlocks = new ArrayList<>();
    Map<SequenceBlock, ChangeBlock> mmBlocks = new IdentityHashMap<>();

    // We will identify gaps between fragments and insert them as Unchanged blocks

    int prevLeftLine = -1;
    int prevRightLine = -1;

    int blockId = 0;
    for (SequenceBlock block : sequenceChangeBlocks) {
      int leftFrom = block.getLeftFrom();
      int rightFrom = block.getRightFrom();
      int leftTo = block.getLeftTo();
      int rightTo = block.getRightTo();

      Preconditions.check(!dumpEnabled || isRangeVisible(leftSide, leftFrom, leftTo), "createChangeSideBlocks.leftCompactResultVisibility");
      Preconditions.check(!dumpEnabled || isRangeVisible(rightSide, rightFrom, rightTo), "createChangeSideBlocks.rightCompactResultVisibility");

      int leftCount = leftTo - leftFrom + 1;
      int rightCount = rightTo - rightFrom + 1;

      int fromLeftLine = getLineStart(leftFrom, leftLines, sequenceLeftLines);
      int fromRightLine = getLineStart(rightFrom, rightLines, sequenceRightLines);

      Preconditions.assertTrue(fromLeftLine >= 0 && fromRightLine >= 0);
      int toLeftLine = findLastLine(leftFrom, leftTo, fromLeftLine, leftLines, leftSide.cellByLine);
      int toRightLine = findLastLine(rightFrom, rightTo, fromRightLine, rightLines, rightSide.cellByLine);
      Preconditions.assertTrue((toLeftLine >= 0 || (toLeftLine == -1 && leftTo < leftFrom)) &&
                        (toRightLine >= 0 || (toRightLine == -1 && rightTo < rightFrom)));

      if (fromLeftLine > prevLeftLine + 1) {
        if (fromRightLine <= prevRightLine) {
          throw new StateHashException("rightFrom > lastRight: leftFrom=" + fromLeftLine +
                                            ";leftTo=" + toLeftLine +
                                            ";rightFrom=" + fromRightLine +
                                            ";rightTo=" + toRightLine +
                                            ";lastLeft=" + prevLeftLine +
                                            ";lastRight=" + prevRightLine);
        }
        allBlocks.add(new ChangeBlock(blockId++, prevLeftLine + 1, fromLeftLine,
                                      prevRightLine + 1, fromRightLine, ChangeType.unchanged, null));
      }

      ChangeType mmType;
      if (leftCount == 0) {
        Preconditions.assertTrue(rightCount > 0);
        mmType = ChangeType.added;
      } else if (rightCount == 0) {
        mmType = ChangeType.removed;
      } else {
        mmType = ChangeType.modified;
      }

      ChangeBlock mmBlock = new ChangeBlock(blockId++, fromLeftLine, toLeftLine + 1, fromRightLine, toRightLine + 1,
                                            mmType, wrapBlock(block));

      allBlocks.add(mmBlock);
      mmBlocks.put(block, mmBlock);

      prevLeftLine = toLeftLine;
      prevRightLine = toRightLine;
    }

    if (prevLeftLine < sequenceLeftLines - 1) {
      if (prevRightLine < sequenceRightLines - 1) {
        allBlocks.add(new ChangeBlock(blockId, prevLeftLine + 1, sequenceLeftLines,
                                      prevRightLine + 1, sequenceRightLines, ChangeType.unchanged, null));
      } else {
        boolean endsWithSeparator = "".equals(leftSide.texts[leftSide.texts.length - 1]);
        Preconditions.assertTrue(prevLeftLine == -1 || endsWithSeparator);
      }
    }

    throwBlocksInconsistency(allBlocks,
                             l -> "["+ leftSide.cellByLine[l] + (leftSide.metas[l] != null ? "*" : "") +"] " + UrlUtil.escape(leftSide.texts[l]),
                             r -> "["+ rightSide.cellByLine[r] + (rightSide.metas[r] != null ? "*" : "") +"] " + UrlUtil.escape(rightSide.texts[r]),
                             () -> {
                               StringBuilder sb = new StringBuilder();
                               sb.append(lineLogger.get());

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
    attachMovesBothSides(allBlocks, mmBlocks, moves, leftSide, rightSide);

    return allBlocks;
  }

  @NotNull
  private static Anchors remapAnchors(@NotNull Anchors oldAnchors, int newLines, @NotNull int[] lineByPosition, int[] positionByLine) {
    Anchors newAnchors = new Anchors(oldAnchors.tokens);
    for (Token r : (List<Token>)oldAnchors.tokens) {
      Hit a = oldAnchors.get(r);
      if (a == null) {
        continue;
      }

      int position = Math.min(a.position, lineByPosition.length - 1);
      int line = lineByPosition[position];
      Preconditions.assertTrue(line < newLines);

      int diff = a.span;
      while (line < positionByLine.length - 1 && diff > 0 && positionByLine[line + 1] == -1) {
        line ++;
        diff --;
      }

      newAnchors.put(r, line, position, a.span);
    }

    return newAnchors;
  }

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
    Map<SequenceBlock, ChangeSpan> mmBlocks = new IdentityHashMap<>();

    // We will identify gaps between fragments and insert them as Unchanged blocks

    int prevLine = 0;

    int blockId = 0;
    for (SequenceBlock block : compactChangeBlocks) {
      int leftFrom = block.getLeftFrom();
      int rightFrom = block.getRightFrom();

      int leftTo = Math.min(block.getLeftTo(), leftLines.length - 1);
      int rightTo = Math.min(block.getRightTo(), rightLines.length - 1);

      int leftCount = leftTo - leftFrom + 1;
      int rightCount = rightTo - rightFrom + 1;

      int fromLeftLine = getLineStart(leftFrom, leftLines, sequenceSize);
      int fromRightLine = getLineStart(rightFrom, rightLines, sequenceSize);

      int toLeftLine = findLastLine(leftFrom, leftTo, fromLeftLine, leftLines, sequenceLines.cellByLine);
      int toRightLine = findLastLine(rightFrom, rightTo, fromRightLine, rightLines, sequenceLines.cellByLine);

      ChangeType mmType;
      int beginLine;
      int middleLine;
      int endLine;
      if (leftCount > 0 && rightCount > 0) {
        Preconditions.assertTrue(fromLeftLine < toRightLine); // Swapped change blocks are not expected here

        beginLine = fromLeftLine;
        middleLine = fromRightLine;
        endLine = toRightLine + 1;

        mmType = ChangeType.modified;

        Preconditions.assertTrue(fromLeftLine <= toLeftLine && toLeftLine == fromRightLine - 1 &&
                   fromRightLine <= toRightLine);
      } else if (leftCount > 0 && rightCount == 0) {
        beginLine = fromLeftLine;
        middleLine = toLeftLine + 1;
        endLine = toLeftLine + 1;

        mmType = ChangeType.removed;

        Preconditions.assertTrue(fromLeftLine <= toLeftLine && fromRightLine > toRightLine);
      } else if (leftCount == 0 && rightCount > 0) {
        beginLine = fromRightLine;
        middleLine = fromRightLine;
        endLine = toRightLine + 1;

        mmType = ChangeType.added;

        Preconditions.assertTrue(fromRightLine <= toRightLine && fromLeftLine > toLeftLine);
      } else {
        throw new UncheckedException();
      }

      if (beginLine > prevLine) {
        allBlocks.add(new ChangeSpan(blockId++, prevLine, prevLine, beginLine, ChangeType.unchanged, null));
      }

      ChangeSpan mmBlock = new ChangeSpan(blockId++, beginLine, middleLine, endLine, mmType, wrapBlock(block));

      allBlocks.add(mmBlock);
      mmBlocks.put(block, mmBlock);

      prevLine = endLine;
    }

    if (prevLine < sequenceSize) {
      allBlocks.add(new ChangeSpan(blockId, prevLine, prevLine, sequenceSize, ChangeType.unchanged, null));
    }

    attachMovesToCompact(allBlocks, mmBlocks, moves, sequenceLines);

    return allBlocks;
  }

  private static boolean isRangeVisible(SideLines side, int leftFrom, int leftTo) {
    for (int ti = leftFrom; ti <= leftTo; ti ++) {
      if (!side.visibleCells.get(ti)) {
        return false;
      }
    }
    return true;
  }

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
    int[] lineBySequenceLines = null;
    int[] lineByOppositeSide = null;
    if (leftLineNumbers) {
      lineBySequenceLines = newFilledArray(side.getLeftLineCount(), -1);
    }
    if (rightLineNumbers) {
      lineByOppositeSide = newFilledArray(side.getRightLineCount(), -1);
    }


    // Lines by cell. This will allow for easier finding of first or last line of cell, if necessary.
    int[] lineByCell = newFilledArray(side.size(), -1);

    BitSet isCellVisible = new BitSet(sequenceLines);

    boolean hasMetaLines = false;
    int hiddenRangeStart = -1;

    for (int cell = 0; cell < sequenceLines; cell ++) {
      int line = side.getLine(cell);

      boolean cellVisible = display.isVisible(line);
      isCellVisible.set(cell, cellVisible);
      if (!cellVisible) {
        if (hiddenRangeStart == -1) {
          hiddenRangeStart = cell;
        }
      } else {
        addChangeBlock(hiddenRangeStart, cell, sequenceLines, lineTypes, lineCells, lineTexts, lineMetas, side,
                       lineBySequenceLines, lineByOppositeSide, lineByCell);

        mapSideLine(cell, side, lineBySequenceLines, lineTexts.size(), Side.LEFT);
        mapSideLine(cell, side, lineByOppositeSide, lineTexts.size(), Side.RIGHT);
        lineByCell[cell] = lineTexts.size();


        Object[] metaText = side.getMetas(cell);
        String text = side.getText(cell);

        boolean hasLineBreak = false;
        // Either text and meta-text is followed by \n or meta-text follows text
        if (cell < sequenceLines - 1 && !endsWithLineBreak(text)) {
          Preconditions.assertTrue(side.getLeftLine(cell) == -1 || side.getLeftLine(cell) == side.getLeftLineCount() - 1 ||
                     side.getRightLine(cell) == -1 || side.getRightLine(cell) == side.getRightLineCount() - 1);

          hasLineBreak = true;
        } else if (metaText.length > 0 && !endsWithLineBreak(text)) {
          hasLineBreak = true;
        }
        lineTypes.add(LineKind.text);
        lineCells.add(line);
        appendLine(text, lineTexts, hasLineBreak);
        lineMetas.add(null);

        for (int i = 0, len = metaText.length; i < len; i++) {
          hasLineBreak = i < len - 1 || cell < sequenceLines - 1;

          Object metaString = metaText[i];
          lineTypes.add(LineKind.meta);
          lineCells.add(-1);
          appendLine("", lineTexts, hasLineBreak);
          lineMetas.add(metaString);
          hasMetaLines = true;
        }


        hiddenRangeStart = -1;
      }
    }

    addChangeBlock(hiddenRangeStart, sequenceLines, sequenceLines, lineTypes, lineCells, lineTexts, lineMetas, side,
                   lineBySequenceLines, lineByOppositeSide, lineByCell);

    int lines = lineTypes.size();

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
      lineBySequenceLines,
      lineByOppositeSide,
      isCellVisible,
      newAnchors
    );
  }

  // Adds one placeholder line for a range of hidden cells.
  private static void addChangeBlock(
    int fromCell,
    int tillCell,
    int cells,
    List<LineKind> lineTypes,
    List<Integer> lineCells,
    List<String> lineTexts,
    List<Object> lineMetas,
    SideSequence side,
    int[] lineBySequenceLines,
    int[] lineByOppositeSide,
    int[] lineByCell
  ) {
    if (fromCell == -1 || tillCell - fromCell < 1) {
      return;
    }

    boolean appendBreak = tillCell < cells;
    int line = lineTexts.size();
    if (lineBySequenceLines != null) {
      for (int cell = fromCell; cell < tillCell; cell ++) {
        int sideLine = side.getLeftLine(cell);
        if (sideLine < 0) {
          continue;
        }

        lineBySequenceLines[sideLine] = line;
      }
    }
    if (lineByOppositeSide != null) {
      for (int cell = fromCell; cell < tillCell; cell ++) {
        int sideLine = side.getRightLine(cell);
        if (sideLine < 0) {
          continue;
        }

        lineByOppositeSide[sideLine] = line;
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

  private static int getLineStart(int sequenceLine, int[] lines, int lastMove) {
    return sequenceLine == lines.length ? lastMove : lines[sequenceLine];
  }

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

  @NotNull
  private static Object findBlockForRange(@NotNull Map<SequenceBlock, ?> mmblocks,
                                          int cellFrom, int cellTo, @NotNull Side side
  ) {
    for (Map.Entry<SequenceBlock, ?> entry : mmblocks.entrySet()) {
      SequenceBlock mmblock = entry.getKey();

      if (mmblock.getFrom(side) <= cellFrom && cellTo <= mmblock.getTo(side) + 1) {
        // Found enclosing block
        return entry.getValue();
      }
    }

    throw new UncheckedException();
  }

  @NotNull
  private static LineRange computeMoveRange(int sideFromCell, int sideToCell, int[] lines, int sequenceLines,
                                            int[] cells) {
    int fromLine = getLineStart(sideFromCell, lines, sequenceLines);
    int toLine = findLastLine(sideFromCell, sideToCell - 1, fromLine, lines, cells) + 1;
    return new LineRange(fromLine, toLine);
  }

  private static void attachMovesToCompact(@NotNull List<ChangeSpan> blocks,
                                           @NotNull Map<SequenceBlock, ? extends ChangeSpan> mmBlocks,
                                           @NotNull List<Move> moves,
                                           @NotNull SideLines sequenceLines
  ) {
    if (moves.isEmpty()) {
      return;
    }

    Map<ChangeSpan, List<CellInfo>> blockMoves = new IdentityHashMap<>();

    for (Move move : moves) {
      ChangeSpan leftBlock = (ChangeSpan)findBlockForRange(mmBlocks, move.getLeftFrom(), move.getLeftTo(), Side.LEFT);
      ChangeSpan rightBlock = (ChangeSpan)findBlockForRange(mmBlocks, move.getRightFrom(), move.getRightTo(), Side.RIGHT);
      LineRange leftRange = computeMoveRange(move.getLeftFrom(), move.getLeftTo(), sequenceLines.lineByLeftLine,
                                             sequenceLines.lineCount, sequenceLines.cellByLine);
      LineRange rightRange =
        computeMoveRange(move.getRightFrom(), move.getRightTo(), sequenceLines.lineByRightLine, sequenceLines.lineCount,
                         sequenceLines.cellByLine);

      MoveTarget rightMoveFragmentKey = new MoveTarget(rightBlock.getIndex(), rightRange.getFrom(), rightRange.getTo(), move.getMoveId());
      MoveTarget leftMoveFragmentKey = new MoveTarget(leftBlock.getIndex(), leftRange.getFrom(), leftRange.getTo(), move.getMoveId());

      blockMoves.computeIfAbsent(leftBlock, b -> new ArrayList<CellInfo>())
        .add(
          createMovedBlock(leftRange, rightMoveFragmentKey, move.getDetail(), Side.LEFT, move.getLeftFrom(),
                           sequenceLines.lineByLeftLine));
      blockMoves.computeIfAbsent(rightBlock, b -> new ArrayList<CellInfo>())
        .add(
          createMovedBlock(rightRange, leftMoveFragmentKey, move.getDetail(), Side.RIGHT, move.getRightFrom(),
                           sequenceLines.lineByRightLine));
    }

    for (int blockIx = 0; blockIx < blocks.size(); blockIx ++) {
      ChangeSpan oldBlock = blocks.get(blockIx);

      List<CellInfo> moveBlocks = fillDefaultBlocks(oldBlock.getStart(),
                                                    oldBlock.getEnd(),
                                                    blockMoves.get(oldBlock));
      if (!moveBlocks.isEmpty()) {
        blocks.set(blockIx, new ChangeSpan(oldBlock.getIndex(),
                                           oldBlock.getStart(), oldBlock.getMiddle(), oldBlock.getEnd(),
                                           oldBlock.getType(), oldBlock.getSequenceBlock(), moveBlocks));
      }
    }
  }

  private static void attachMovesBothSides(@NotNull List<ChangeBlock> blocks,
                                           @NotNull Map<SequenceBlock, ? extends ChangeBlock> mmBlocks,
                                           @NotNull List<Move> moves,
                                           @NotNull SideLines leftSide,
                                           @NotNull SideLines rightSide
  ) {
    if (moves.isEmpty()) {
      return;
    }

    Map<ChangeBlock, List<CellInfo>> leftBlockMoves = new IdentityHashMap<ChangeBlock, List<CellInfo>>();
    Map<ChangeBlock, List<CellInfo>> rightBlockMoves = new IdentityHashMap<ChangeBlock, List<CellInfo>>();

    for (Move move : moves) {
      ChangeBlock leftBlock = (ChangeBlock)findBlockForRange(mmBlocks, move.getLeftFrom(), move.getLeftTo(), Side.LEFT);
      ChangeBlock rightBlock = (ChangeBlock)findBlockForRange(mmBlocks, move.getRightFrom(), move.getRightTo(), Side.RIGHT);
      LineRange leftRange = computeMoveRange(move.getLeftFrom(), move.getLeftTo(), leftSide.lineByLeftLine,
                                             leftSide.lineCount, leftSide.cellByLine);
      LineRange rightRange = computeMoveRange(move.getRightFrom(), move.getRightTo(), rightSide.lineByRightLine,
                                              rightSide.lineCount, rightSide.cellByLine);

      MoveTarget rightMoveFragmentKey = new MoveTarget(rightBlock.getIndex(), rightRange.getFrom(), rightRange.getTo(), move.getMoveId());
      MoveTarget leftMoveFragmentKey = new MoveTarget(leftBlock.getIndex(), leftRange.getFrom(), leftRange.getTo(), move.getMoveId());

      leftBlockMoves.computeIfAbsent(leftBlock, b -> new ArrayList<CellInfo>())
        .add(
          createMovedBlock(leftRange, rightMoveFragmentKey, move.getDetail(), Side.LEFT, move.getLeftFrom(),
                           leftSide.lineByLeftLine));
      rightBlockMoves.computeIfAbsent(rightBlock, b -> new ArrayList<CellInfo>())
        .add(
          createMovedBlock(rightRange, leftMoveFragmentKey, move.getDetail(), Side.RIGHT, move.getRightFrom(),
                           rightSide.lineByRightLine));
    }

    for (int blockIx = 0; blockIx < blocks.size(); blockIx ++) {
      ChangeBlock oldBlock = blocks.get(blockIx);

      List<CellInfo> left =
        fillDefaultBlocks(oldBlock.getLeftStart(), oldBlock.getLeftEnd(), leftBlockMoves.get(oldBlock));
      List<CellInfo> right =
        fillDefaultBlocks(oldBlock.getRightStart(), oldBlock.getRightEnd(), rightBlockMoves.get(oldBlock));
      if (!left.isEmpty() || !right.isEmpty()) {
        blocks.set(blockIx, new ChangeBlock(oldBlock.getIndex(),
                                            oldBlock.getLeftStart(), oldBlock.getLeftEnd(), oldBlock.getRightStart(),
                                            oldBlock.getRightEnd(), oldBlock.getType(), oldBlock.getSequenceBlock(),
                                            left, right));
      }
    }
  }

  @NotNull
  private static List<CellInfo> fillDefaultBlocks(
    int from,
    int to,
    @Nullable List<CellInfo> movedBlocks) {
    if (movedBlocks == null || movedBlocks.isEmpty()) {
      return List.of();
    }

    movedBlocks = new ArrayList<>(movedBlocks);
    movedBlocks.sort(Comparator.comparingInt(CellInfo::getStart));

    List<CellInfo> defaultBlocks = new ArrayList<>(movedBlocks.size() * 2 + 1);

    int blockFrom = from;
    for (CellInfo moveBlock : movedBlocks) {
      Preconditions.assertTrue(moveBlock.getStart() >= blockFrom && moveBlock.getEnd() <= to);
      if (blockFrom < moveBlock.getStart()) {
        defaultBlocks.add(new CellInfo(MovedBlockKind.DEFAULT, blockFrom, moveBlock.getStart(), null, null));
      }
      defaultBlocks.add(moveBlock);
      blockFrom = moveBlock.getEnd();
    }

    if (blockFrom < to) {
      defaultBlocks.add(new CellInfo(MovedBlockKind.DEFAULT, blockFrom, to, null, null));
    }

    return defaultBlocks;
  }

  @NotNull
  private static CellInfo createMovedBlock(@NotNull LineRange range,
                                           @NotNull MoveTarget moveFragmentKey,
                                           @Nullable MoveDetail fragmentKey,
                                           @NotNull Side sideId,
                                           int sideFrom,
                                           int[] lines
  ) {
    return new CellInfo(
      MovedBlockKind.MOVED,
      range.getFrom(),
      range.getTo(),
      moveFragmentKey,
      mapMoveLines(fragmentKey, sideId, sideFrom, range, lines)
    );
  }

  @Nullable
  private static List[] mapMoveLines(@Nullable MoveDetail fragmentKey,
                                     @NotNull Side sideId,
                                     int rangeFrom,
                                     @NotNull LineRange sideRange,
                                     int[] sideLines
  ) {
    if (fragmentKey == null) {
      return null;
    }

    List[] positionMoves = sideId.isLeft() ? fragmentKey.getLeftMoves() : fragmentKey.getRightMoves();
    List[] lineMoves = newListArray(sideRange.getTo() - sideRange.getFrom());
    for (int i = 0; i < positionMoves.length; i ++) {
      lineMoves[sideLines[rangeFrom + i] - sideRange.getFrom()] = positionMoves[i];
    }
    return lineMoves;
  }

  @NotNull
  private static List computeBlocks(
    @NotNull TextLines leftLines,
    @NotNull TextLines rightLines,
    @NotNull WhitespaceMode whitespaceMode,
    @NotNull List allChanges,
    @NotNull Comparison comparison,
    @NotNull Object taskKey,
    @NotNull MoveComputer changeComputer,
    @NotNull CancelChecker pm
  ) throws CancelCheckException {
    if (allChanges.isEmpty()) {
      return List.of();
    }

    CompareOption compareOption = comparison.adjust(CompareOptionDetector.detect(leftLines, rightLines));

    NormalizedLines leftBlocks;
    NormalizedLines rightBlocks;
    try {
      leftBlocks = NormalizedLines.create(leftLines, whitespaceMode);
      rightBlocks = NormalizedLines.create(rightLines, whitespaceMode);
    } catch (StateHashException ex) {
      // Retry without whitespace handling.
      return computeBlocks(leftLines, rightLines, WhitespaceMode.None, allChanges, comparison, taskKey, changeComputer, pm);
    }

    ArrayList blocks = new ArrayList<>(allChanges);
    ChangeSet extended = new ChangeSet(leftBlocks, rightBlocks,
                                       blocks, new LineMoves(Collections.emptyList()), compareOption);
    return changeComputer.computeMoves(taskKey, extended, pm);
  }

  @NotNull
  private static SequenceBlockRef wrapBlock(@NotNull SequenceBlock block) {
    return new SequenceBlockRef(block);
  }

  private static StateHashException stateError(String operation, TextLines left, TextLines right, ModelConfiguration conf,
                                               RuntimeException ex) {
    return new StateHashException("state-and-hashes2;" + operation + ";configuration=(" + conf + ")", ex);
  }
}

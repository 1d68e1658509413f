package norterex;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ReplaceResult
{
  private static final Logger log = LoggerFactory.getLogger("sc.changesview");

  private final SideDiffState sourceLines;
  private final ModelData hunks;
  private final DisplayState highlights;
  private final Bindings context;

  public static ReplaceResult replaceLines(@NotNull SideDiffState sourceLines, @NotNull Bindings bindings, int dstRawFrom, int dstRawTo, @NotNull List srcRawLines, @NotNull ModelData hunksCtx, @NotNull Side side, @NotNull DisplayState display, boolean refresh, @NotNull FilterMode diffFeatures, boolean useDisplay, int maxLength)
  {
    Preconditions.check(bindings.isEmpty());
    Preconditions.verify(dstRawFrom <= dstRawTo, () -> "dstRawFromTo.2;dstRawFrom=" + dstRawFrom + ";dstRawTo=" + dstRawTo);
    List dstRawLines = sourceLines.getTexts(side);
    TextLines dstText = TextLines.of(sourceLines.getTexts(side.opposite()));
    List dstRawRemoved = dstRawLines.subList(dstRawFrom, dstRawTo);
    if (log.isDebugEnabled()) {
      log.debug("Replacing lines on " + side);
      dstRawRemoved.forEach((Consumer<String>)pLine -> log.debug("- " + UrlUtil.escape(pLine, false)));
      srcRawLines.forEach((Consumer<String>)pLine -> log.debug("+ " + UrlUtil.escape(pLine, false)));
    }
    List dstRawBefore = dstRawLines.subList(0, dstRawFrom);
    List dstRawAfter = dstRawLines.subList(dstRawTo, dstRawLines.size());
    // at the end of the text, a trailing line break (or nothing at all) needs an empty last line
    if (((srcRawLines.size() >= 1) && (TextUtil.endsWithNewline((String)srcRawLines.getLast())) && (dstRawAfter.isEmpty())) || ((srcRawLines.isEmpty()) && (dstRawAfter.isEmpty())))
    {
      srcRawLines = new ArrayList(srcRawLines);
      srcRawLines.add("");
    }
    List updatedLines = new ArrayList();
    updatedLines.addAll(dstRawBefore);
    updatedLines.addAll(srcRawLines);
    updatedLines.addAll(dstRawAfter);

    TextLines updatedText = TextLines.of(updatedLines);
    int leftReplaceFrom = 0;
    int leftReplaceTo = sourceLines.getTexts(side).size();
    int rightReplaceFrom = 0;
    int rightReplaceTo = sourceLines.getTexts(side.opposite()).size();
    int countDiff = srcRawLines.size() - dstRawRemoved.size();
    int leftOffset = side.isLeft() ? countDiff : 0;
    int rightOffset = side.isLeft() ? 0 : countDiff;

    List leftAmendedHunks = new ArrayList();
    List shiftedHunks = new ArrayList();
    boolean hasOverlap = false;
    for (SequenceBlock hunk : (List<SequenceBlock>)Preconditions.checkNotNull(hunksCtx.getBlocks()))
    {
      int leftHunkStart = hunk.getFrom(side);
      int leftHunkEnd = hunk.getTo(side) + 1;
      int rightHunkStart = hunk.getFrom(side.opposite());
      int rightHunkEnd = hunk.getTo(side.opposite()) + 1;

      Preconditions.check(leftHunkEnd >= leftHunkStart);
      Preconditions.check(rightHunkEnd >= rightHunkStart);

      if (leftHunkEnd < dstRawFrom)  // цепочка перед изменяемым блоком
      {
        leftAmendedHunks.add(hunk);
        leftReplaceFrom = Math.max(leftHunkStart, leftHunkEnd);
        rightReplaceFrom = Math.max(rightHunkStart, rightHunkEnd);
      } else if (leftHunkStart > dstRawTo && leftHunkStart > dstRawFrom)  // цепочка после изменяемого блока
      {
        shiftedHunks.add(new SequenceBlock(hunk.getLeftFrom() + leftOffset, hunk.getLeftTo() + leftOffset, hunk.getRightFrom() + rightOffset, hunk.getRightTo() + rightOffset));
        leftReplaceTo = Math.min(leftReplaceTo, leftHunkStart);
        rightReplaceTo = Math.min(rightReplaceTo, rightHunkStart);
      } else  // любое пересечение
      {
        if (leftHunkStart <= dstRawFrom && !hasOverlap) {
          leftReplaceFrom = leftHunkStart;
          rightReplaceFrom = rightHunkStart;
          hasOverlap = true;
        }
        if (leftHunkEnd >= dstRawTo) {
          leftReplaceTo = leftHunkEnd;
          rightReplaceTo = rightHunkEnd;
        }
      }
    }

    List dstAmendedHunks = new ArrayList(leftAmendedHunks);

    Preconditions.check(leftReplaceFrom >= 0 && leftReplaceTo < Integer.MAX_VALUE);
    Preconditions.check(rightReplaceFrom >= 0 && rightReplaceTo < Integer.MAX_VALUE);

    int sideEnd = leftReplaceTo + countDiff;
    TextLines sideModText = updatedText.subRange(leftReplaceFrom, sideEnd);
    SequenceBlock pHunk;
    if (!sideModText.equals(dstText.subRange(rightReplaceFrom, rightReplaceTo)))
    {
      if (side.isLeft()) {
        pHunk = new SequenceBlock(leftReplaceFrom, sideEnd - 1, rightReplaceFrom, rightReplaceTo - 1);
      } else {
        pHunk = new SequenceBlock(rightReplaceFrom, rightReplaceTo - 1, leftReplaceFrom, sideEnd - 1);
      }
      dstAmendedHunks.add(pHunk);
    }
    else
    {
      pHunk = null;
    }

    dstAmendedHunks.addAll(shiftedHunks);

    int foilCount = rightReplaceTo - rightReplaceFrom;
    int changeCount = sideModText.size();

    List[] dstModLines = linesFor(sourceLines, leftReplaceFrom, leftReplaceTo, changeCount, false, side);
    List[] foilModLines = linesFor(sourceLines, rightReplaceFrom, rightReplaceTo, foilCount, false, side.opposite());

    ColumnStyle[][] dstModStyles;
    List foilAmendedHunks;
    if (pHunk == null)
    {
      dstModStyles = styleRange(rightReplaceFrom, rightReplaceTo, sourceLines, side.opposite());
      foilAmendedHunks = dstAmendedHunks;
    }
    else
    {
      dstModStyles = plainStyles(sideModText);
      foilAmendedHunks = rebuildHunks(sourceLines, updatedText, dstModLines, dstText, foilModLines, WhitespaceMode.None, pHunk, dstAmendedHunks, side, maxLength, hunksCtx.comparison);
    }
    ColumnStyle[][] sideModStyles = spliceStyles(sourceLines, leftReplaceFrom, leftReplaceTo, dstModStyles, side);
    ColumnStyle[][] foilModStyles = spliceStyles(sourceLines, 0, 0, new ColumnStyle[0][], side.opposite());
    WhitespaceMode algorithm = sourceLines.getWhitespaceMode();

    SideDiffState updatedState;
    if (side.isLeft()) {
      updatedState = SideDiffState.create(updatedText, dstText, sideModStyles, foilModStyles, foilAmendedHunks, dstModLines, foilModLines, algorithm, bindings);
    } else {
      updatedState = SideDiffState.create(dstText, updatedText, foilModStyles, sideModStyles, foilAmendedHunks, foilModLines, dstModLines, algorithm, bindings);
    }
    BitSet leftBs = display.getSelection(side);
    DisplayState methodResult = DisplayState.create(updatedState, foilAmendedHunks, refresh, diffFeatures);
    int leftLen = sourceLines.getTexts(side).size();
    int rightLen = updatedState.getTexts(side).size();
    List dstRemSpace = dstRawLines.subList(leftReplaceFrom, leftReplaceTo);
    // correction for a trailing line break in the removed or the inserted lines
    int fix = 0;
    if ((dstRemSpace.size() > 0) && (sideModText.size() > 0))
    {
      if (TextUtil.endsWithNewline((String)dstRemSpace.getLast())) {
        fix++;
      }
      if (TextUtil.endsWithNewline(sideModText.get(sideModText.size() - 1))) {
        fix--;
      }
    }
    Preconditions.check(leftLen + sideModText.size() == rightLen + (leftReplaceTo - leftReplaceFrom) + fix);
    if (useDisplay)
    {
      BitSet rightBs = new BitSet(rightLen);
      for (int i = 0; i < leftReplaceFrom; i++) {
        rightBs.set(i, leftBs.get(i));
      }
      int leftNewEnd = leftReplaceFrom + sideModText.size();
      rightBs.set(leftReplaceFrom, leftNewEnd, true);
      for (int i = leftReplaceTo; i < leftLen; i++) {
        rightBs.set(leftNewEnd + (i - leftReplaceTo), leftBs.get(i));
      }
      methodResult = methodResult.withSelection(rightBs, side);
    }
    return new ReplaceResult(updatedState, bindings, new ModelData(foilAmendedHunks, hunksCtx.comparison), methodResult);
  }

  private ReplaceResult(SideDiffState sourceLines, Bindings context, ModelData hunks, DisplayState highlights)
  {
    this.sourceLines = sourceLines;
    this.context = context;
    this.hunks = hunks;
    this.highlights = highlights;
  }

  public SideDiffState getSourceLines()
  {
    return sourceLines;
  }

  public Bindings getContext()
  {
    return context;
  }

  public ModelData getHunks()
  {
    return hunks;
  }

  public DisplayState getHighlights()
  {
    return highlights;
  }

  private static ColumnStyle[][] styleRange(int from, int to, @NotNull SideDiffState swapState, @NotNull Side side)
  {
    ColumnStyle[][] marks = new ColumnStyle[to - from][];
    for (int r = 0; r < marks.length; r++)
    {
      int lineNum = from + r;
      marks[r] = swapState.getColumns(lineNum, side);
    }
    return marks;
  }

  private static ColumnStyle[][] spliceStyles(SideDiffState swapState, int from, int to, ColumnStyle[][] mods, @NotNull Side side)
  {
    int t = swapState.getTexts(side).size();
    Preconditions.check((from >= 0) && (from < t));
    Preconditions.check((to >= from) && (to <= t));
    ColumnStyle[][] unchangedMarkers = new ColumnStyle[t - (to - from) + mods.length][];
    int pos = 0;
    for (int i = 0; i < from; i++)
    {
      int lineNum = i;
      unchangedMarkers[(pos++)] = swapState.getColumns(lineNum, side);
    }
    for (ColumnStyle[] mark : mods) {
      unchangedMarkers[(pos++)] = mark;
    }
    for (int i = to; i < t; i++)
    {
      int lineNum = i;
      unchangedMarkers[(pos++)] = swapState.getColumns(lineNum, side);
    }
    return unchangedMarkers;
  }

  private static List rebuildHunks(@NotNull SideDiffState sourceLines, @NotNull TextLines oldLeftLines, @NotNull List[] rawLeftLines, @NotNull TextLines oldRightLines, @NotNull List[] rawRightLines, @NotNull WhitespaceMode algorithm, @NotNull SequenceBlock hunk, List hunks, @NotNull Side side, int maxLength, @NotNull Comparison diffFeatures)
  {
    int leftFrom;
    int leftTo;
    int rightFrom;
    int rightTo;
    TextLines oldLeftHunk;
    TextLines oldRightHunk;
    leftFrom = hunk.getFrom(side);
    leftTo = hunk.getTo(side) + 1;
    rightFrom = hunk.getFrom(side.opposite());
    rightTo = hunk.getTo(side.opposite()) + 1;
    oldLeftHunk = oldLeftLines.subRange(leftFrom, leftTo);
    oldRightHunk = oldRightLines.subRange(rightFrom, rightTo);
    if ((totalLength(oldLeftHunk) <= maxLength) && (totalLength(oldRightHunk) <= maxLength))
    {
      SequenceBlock finalHunk = swapSides(hunk, side);
      List bigEntries = Collections.singletonList(finalHunk);
      ChangeSet wordDiffs;
      try
      {
        wordDiffs = WordDiffer.compute(oldLeftLines, oldRightLines, algorithm, bigEntries, diffFeatures, CancelChecker.NONE);
      }
      catch (CancelCheckException cae)
      {
        throw new UncheckedException(cae);
      }
      wordDiffs.getMoves().fill((lineNo, left) -> {
        if ((lineNo >= finalHunk.getLeftFrom()) && (lineNo <= finalHunk.getLeftTo())) {
          rawLeftLines[lineNo] = left;
        }
      }, (lineNo, right) -> {
        if ((lineNo >= finalHunk.getRightFrom()) && (lineNo <= finalHunk.getRightTo())) {
          rawRightLines[lineNo] = right;
        }
      }, rawLeftLines.length, rawRightLines.length);
      List updatedHunks = wordDiffs.getBlocks();
      if (updatedHunks.size() == 1)
      {
        SequenceBlock optimizedHunk = (SequenceBlock)updatedHunks.get(0);
        Preconditions.check(optimizedHunk.getLeftFrom() == finalHunk.getLeftFrom());
        Preconditions.check(optimizedHunk.getLeftTo() == finalHunk.getLeftTo());
        Preconditions.check(optimizedHunk.getRightFrom() == finalHunk.getRightFrom());
        Preconditions.check(optimizedHunk.getRightTo() == finalHunk.getRightTo());
      }
      List patchedHunks = new ArrayList(hunks);
      List newHunks = new ArrayList();
      for (SequenceBlock chunk : (List<SequenceBlock>)updatedHunks)
      {
        SequenceBlock chunkNew = trimCommon(chunk, oldLeftLines, oldRightLines, rawLeftLines, rawRightLines);
        if (chunkNew != null) {
          newHunks.add(swapSides(chunkNew, side));
        }
      }
      int basePos = patchedHunks.indexOf(hunk);
      Preconditions.check(basePos >= 0);
      patchedHunks.remove(basePos);
      patchedHunks.addAll(basePos, newHunks);
      return patchedHunks;
    }
    for (int i = rightFrom; i < rightTo; i++)
    {
      int rightPos = i;
      List rightLine = sourceLines.getMarkers(rightPos, side.opposite());
      if (rightLine != null)
      {
        rightLine.forEach((Consumer<int[]>)item -> item[1] = item[0]);
        rawRightLines[i] = rightLine;
      }
    }
    return hunks;
  }

  @Nullable
  private static SequenceBlock trimCommon(@NotNull SequenceBlock input, @NotNull TextLines oldLeftLines, @NotNull TextLines oldRightLines, @NotNull List[] rawLeftLines, @NotNull List[] rawRightLines)
  {
    int leftFrom;
    int leftTo;
    int rightFrom;
    int rightTo;
    leftFrom = input.getLeftFrom();
    leftTo = input.getLeftTo();
    rightFrom = input.getRightFrom();
    rightTo = input.getRightTo();
    while ((leftFrom <= leftTo) && (rightFrom <= rightTo) && (Objects.equals(oldLeftLines.get(leftFrom), oldRightLines.get(rightFrom))) && (isEmpty(rawLeftLines[leftFrom])) && (isEmpty(rawRightLines[rightFrom])))
    {
      rawLeftLines[leftFrom] = null;
      rawRightLines[rightFrom] = null;
      leftFrom++;
      rightFrom++;
    }
    while ((leftFrom <= leftTo) && (rightFrom <= rightTo) && (Objects.equals(oldLeftLines.get(leftTo), oldRightLines.get(rightTo))) && (isEmpty(rawLeftLines[leftTo])) && (isEmpty(rawRightLines[rightTo])))
    {
      rawLeftLines[leftTo] = null;
      rawRightLines[rightTo] = null;
      leftTo--;
      rightTo--;
    }
    if ((leftFrom == input.getLeftFrom()) && (leftTo == input.getLeftTo()) && (rightFrom == input.getRightFrom()) && (rightTo == input.getRightTo())) {
      return input;
    }
    if ((leftFrom > leftTo) && (rightFrom > rightTo)) {
      return null;
    }
    return new SequenceBlock(leftFrom, leftTo, rightFrom, rightTo);
  }

  private static boolean isEmpty(List data)
  {
    return (data == null) || (data.isEmpty());
  }

  private static SequenceBlock swapSides(SequenceBlock selected, @NotNull Side side)
  {
    if (side.isLeft()) {
      return selected;
    }
    return new SequenceBlock(selected.getRightFrom(), selected.getRightTo(), selected.getLeftFrom(), selected.getLeftTo());
  }

  private static int totalLength(TextLines input)
  {
    int sum = 0;
    for (int i = 0; i < input.size(); i++) {
      sum += input.get(i).length();
    }
    return sum;
  }

  private static List[] linesFor(SideDiffState sourceLines, int from, int to, int newTo, boolean withReplacement, @NotNull Side side)
  {
    int t = sourceLines.getTexts(side).size();
    Preconditions.check((from >= 0) && (from < t));
    Preconditions.check((to >= from) && (to <= t));
    List[] shiftTable = newListArray(t - (to - from) + newTo);
    int pos = 0;
    for (int i = 0; i < from; i++)
    {
      int lineNum = i;
      shiftTable[(pos++)] = sourceLines.getMarkers(lineNum, side);
    }
    for (int i = from; i < from + newTo; i++)
    {
      if (withReplacement)
      {
        List line = sourceLines.getMarkers(i, side);
        if (line != null) {
          line.forEach((Consumer<int[]>)item -> item[1] = item[0]);
        }
        shiftTable[(pos++)] = line;
      }
      else
      {
        shiftTable[(pos++)] = null;
      }
    }
    for (int i = to; i < t; i++)
    {
      int lineNum = i;
      shiftTable[(pos++)] = sourceLines.getMarkers(lineNum, side);
    }
    return shiftTable;
  }

  @NotNull
  private static List[] newListArray(int size)
  {
    return new List[size];
  }

  private static ColumnStyle[][] plainStyles(TextLines modifiedText)
  {
    ColumnStyle[][] result = new ColumnStyle[modifiedText.size()][];
    for (int i = 0; i < modifiedText.size(); i++)
    {
      String line = modifiedText.get(i);
      ColumnStyle[] marks = new ColumnStyle[line.length()];
      for (int j = 0; j < line.length(); j++) {
        marks[j] = ColumnStyle.PLAIN;
      }
      result[i] = marks;
    }
    return result;
  }

}

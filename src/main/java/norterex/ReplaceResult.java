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
  private final HunkSet hunks;
  private final DisplayState highlights;
  private final Bindings context;

  public static ReplaceResult replaceLines(@NotNull SideDiffState sourceLines, @NotNull Bindings bindings, int dstRawFrom, int dstRawTo, @NotNull List srcRawLines, @NotNull HunkSet hunksCtx, @NotNull Side side, @NotNull DisplayState display, boolean refresh, @NotNull HighlightOptions diffFeatures, boolean useDisplay, int maxLength)
  {
    Preconditions.check(bindings.isEmpty());
    Preconditions.verify(dstRawFrom <= dstRawTo, () -> "dstRawFromTo.2;dstRawFrom=" + dstRawFrom + ";dstRawTo=" + dstRawTo);
    List dstRawLines = sourceLines.getRawLines(side);
    TextLines dstText = TextLines.of(sourceLines.getRawLines(side.opposite()));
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
    int leftReplaceTo = sourceLines.getLineCount(side);
    int rightReplaceFrom = 0;
    int rightReplaceTo = sourceLines.getLineCount(side.opposite());
    int countDiff = srcRawLines.size() - dstRawRemoved.size();
    int leftOffset = side.isLeft() ? countDiff : 0;
    int rightOffset = side.isLeft() ? 0 : countDiff;

    List leftAmendedHunks = new ArrayList();
    List shiftedHunks = new ArrayList();
    boolean hasOverlap = false;
    for (Hunk hunk : (List<Hunk>)Preconditions.checkNotNull(hunksCtx.getHunks()))
    {
      int leftHunkStart = hunk.getFirst(side);
      int leftHunkEnd = hunk.getLast(side) + 1;
      int rightHunkStart = hunk.getFirst(side.opposite());
      int rightHunkEnd = hunk.getLast(side.opposite()) + 1;

      Preconditions.check(leftHunkEnd >= leftHunkStart);
      Preconditions.check(rightHunkEnd >= rightHunkStart);

      if (leftHunkEnd < dstRawFrom)  // цепочка перед изменяемым блоком
      {
        leftAmendedHunks.add(hunk);
        leftReplaceFrom = Math.max(leftHunkStart, leftHunkEnd);
        rightReplaceFrom = Math.max(rightHunkStart, rightHunkEnd);
      } else if (leftHunkStart > dstRawTo && leftHunkStart > dstRawFrom)  // цепочка после изменяемого блока
      {
        shiftedHunks.add(new SimpleHunk(hunk.getLeftFirst() + leftOffset, hunk.getLeftLast() + leftOffset, hunk.getRightFirst() + rightOffset, hunk.getRightLast() + rightOffset));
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
    Hunk pHunk;
    if (!sideModText.equals(dstText.subRange(rightReplaceFrom, rightReplaceTo)))
    {
      if (side.isLeft()) {
        pHunk = new SimpleHunk(leftReplaceFrom, sideEnd - 1, rightReplaceFrom, rightReplaceTo - 1);
      } else {
        pHunk = new SimpleHunk(rightReplaceFrom, rightReplaceTo - 1, leftReplaceFrom, sideEnd - 1);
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

    Column[][] dstModStyles;
    List foilAmendedHunks;
    if (pHunk == null)
    {
      dstModStyles = styleRange(rightReplaceFrom, rightReplaceTo, sourceLines, side.opposite());
      foilAmendedHunks = dstAmendedHunks;
    }
    else
    {
      dstModStyles = plainStyles(sideModText);
      foilAmendedHunks = rebuildHunks(sourceLines, updatedText, dstModLines, dstText, foilModLines, DiffAlgorithm.None, pHunk, dstAmendedHunks, side, maxLength, hunksCtx.getFeatures());
    }
    Column[][] sideModStyles = spliceStyles(sourceLines, leftReplaceFrom, leftReplaceTo, dstModStyles, side);
    Column[][] foilModStyles = spliceStyles(sourceLines, 0, 0, new Column[0][], side.opposite());
    DiffAlgorithm algorithm = sourceLines.getAlgorithm();

    SideDiffState updatedState;
    if (side.isLeft()) {
      updatedState = SideDiffState.create(updatedText, dstText, sideModStyles, foilModStyles, foilAmendedHunks, dstModLines, foilModLines, algorithm, bindings);
    } else {
      updatedState = SideDiffState.create(dstText, updatedText, foilModStyles, sideModStyles, foilAmendedHunks, foilModLines, dstModLines, algorithm, bindings);
    }
    BitSet leftBs = display.getSelection(side);
    DisplayState methodResult = DisplayState.create(updatedState, foilAmendedHunks, refresh, diffFeatures);
    int leftLen = sourceLines.getRawLineCount(side);
    int rightLen = updatedState.getRawLineCount(side);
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
    return new ReplaceResult(updatedState, bindings, new HunkSet(foilAmendedHunks, hunksCtx.getFeatures()), methodResult);
  }

  private ReplaceResult(SideDiffState sourceLines, Bindings context, HunkSet hunks, DisplayState highlights)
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

  public HunkSet getHunks()
  {
    return hunks;
  }

  public DisplayState getHighlights()
  {
    return highlights;
  }

  private static Column[][] styleRange(int from, int to, @NotNull SideDiffState swapState, @NotNull Side side)
  {
    Column[][] marks = new Column[to - from][];
    for (int r = 0; r < marks.length; r++)
    {
      int lineNum = swapState.toLineIndex(from + r, side);
      marks[r] = swapState.getStyles(lineNum, side.isLeft());
    }
    return marks;
  }

  private static Column[][] spliceStyles(SideDiffState swapState, int from, int to, Column[][] mods, @NotNull Side side)
  {
    int t = swapState.getLineCount(side);
    Preconditions.check((from >= 0) && (from < t));
    Preconditions.check((to >= from) && (to <= t));
    Column[][] unchangedMarkers = new Column[t - (to - from) + mods.length][];
    int pos = 0;
    for (int i = 0; i < from; i++)
    {
      int lineNum = swapState.toLineIndex(i, side);
      unchangedMarkers[(pos++)] = swapState.getStyles(lineNum, side.isLeft());
    }
    for (Column[] mark : mods) {
      unchangedMarkers[(pos++)] = mark;
    }
    for (int i = to; i < t; i++)
    {
      int lineNum = swapState.toLineIndex(i, side);
      unchangedMarkers[(pos++)] = swapState.getStyles(lineNum, side.isLeft());
    }
    return unchangedMarkers;
  }

  private static List rebuildHunks(@NotNull SideDiffState sourceLines, @NotNull TextLines oldLeftLines, @NotNull List[] rawLeftLines, @NotNull TextLines oldRightLines, @NotNull List[] rawRightLines, @NotNull DiffAlgorithm algorithm, @NotNull Hunk hunk, List hunks, @NotNull Side side, int maxLength, @NotNull DiffFeatures diffFeatures)
  {
    int leftFrom;
    int leftTo;
    int rightFrom;
    int rightTo;
    TextLines oldLeftHunk;
    TextLines oldRightHunk;
    leftFrom = hunk.getFirst(side);
    leftTo = hunk.getLast(side) + 1;
    rightFrom = hunk.getFirst(side.opposite());
    rightTo = hunk.getLast(side.opposite()) + 1;
    oldLeftHunk = oldLeftLines.subRange(leftFrom, leftTo);
    oldRightHunk = oldRightLines.subRange(rightFrom, rightTo);
    if ((totalLength(oldLeftHunk) <= maxLength) && (totalLength(oldRightHunk) <= maxLength))
    {
      Hunk finalHunk = swapSides(hunk, side);
      List bigEntries = Collections.singletonList(finalHunk);
      diff wordDiffs;
      try
      {
        wordDiffs = WordDiffer.compute(oldLeftLines, oldRightLines, algorithm, bigEntries, diffFeatures, false, ProgressMonitor.NONE);
      }
      catch (CancelledException2 cae)
      {
        throw new UncheckedException(cae);
      }
      wordDiffs.getLineChanges().forEachLine((lineNo, left) -> {
        if ((lineNo >= finalHunk.getLeftFirst()) && (lineNo <= finalHunk.getLeftLast())) {
          rawLeftLines[lineNo] = left;
        }
      }, (lineNo, right) -> {
        if ((lineNo >= finalHunk.getRightFirst()) && (lineNo <= finalHunk.getRightLast())) {
          rawRightLines[lineNo] = right;
        }
      }, rawLeftLines.length, rawRightLines.length);
      List updatedHunks = wordDiffs.getHunks();
      if (updatedHunks.size() == 1)
      {
        Hunk optimizedHunk = (Hunk)updatedHunks.get(0);
        Preconditions.check(optimizedHunk.getLeftFirst() == finalHunk.getLeftFirst());
        Preconditions.check(optimizedHunk.getLeftLast() == finalHunk.getLeftLast());
        Preconditions.check(optimizedHunk.getRightFirst() == finalHunk.getRightFirst());
        Preconditions.check(optimizedHunk.getRightLast() == finalHunk.getRightLast());
      }
      List patchedHunks = new ArrayList(hunks);
      List newHunks = new ArrayList();
      for (Hunk chunk : (List<Hunk>)updatedHunks)
      {
        Hunk chunkNew = trimCommon(chunk, oldLeftLines, oldRightLines, rawLeftLines, rawRightLines);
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
      int rightPos = sourceLines.toLineIndex(i, side.opposite());
      List rightLine = sourceLines.getMarkers(rightPos);
      if (rightLine != null)
      {
        rightLine.forEach((Consumer<LineMarker>)item -> item.getRange().invalidate());
        rawRightLines[i] = rightLine;
      }
    }
    return hunks;
  }

  @Nullable
  private static Hunk trimCommon(@NotNull Hunk input, @NotNull TextLines oldLeftLines, @NotNull TextLines oldRightLines, @NotNull List[] rawLeftLines, @NotNull List[] rawRightLines)
  {
    int leftFrom;
    int leftTo;
    int rightFrom;
    int rightTo;
    leftFrom = input.getLeftFirst();
    leftTo = input.getLeftLast();
    rightFrom = input.getRightFirst();
    rightTo = input.getRightLast();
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
    if ((leftFrom == input.getLeftFirst()) && (leftTo == input.getLeftLast()) && (rightFrom == input.getRightFirst()) && (rightTo == input.getRightLast())) {
      return input;
    }
    if ((leftFrom > leftTo) && (rightFrom > rightTo)) {
      return null;
    }
    return new SimpleHunk(leftFrom, leftTo, rightFrom, rightTo);
  }

  private static boolean isEmpty(List data)
  {
    return (data == null) || (data.isEmpty());
  }

  private static Hunk swapSides(Hunk selected, @NotNull Side side)
  {
    if (side.isLeft()) {
      return selected;
    }
    return new SimpleHunk(selected.getRightFirst(), selected.getRightLast(), selected.getLeftFirst(), selected.getLeftLast());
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
    int t = sourceLines.getLineCount(side);
    Preconditions.check((from >= 0) && (from < t));
    Preconditions.check((to >= from) && (to <= t));
    List[] shiftTable = newListArray(t - (to - from) + newTo);
    int pos = 0;
    for (int i = 0; i < from; i++)
    {
      int lineNum = sourceLines.toLineIndex(i, side);
      shiftTable[(pos++)] = sourceLines.getMarkers(lineNum);
    }
    for (int i = from; i < from + newTo; i++)
    {
      if (withReplacement)
      {
        List line = sourceLines.getMarkers(sourceLines.toLineIndex(i, side));
        if (line != null) {
          line.forEach((Consumer<LineMarker>)item -> item.getRange().invalidate());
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
      int lineNum = sourceLines.toLineIndex(i, side);
      shiftTable[(pos++)] = sourceLines.getMarkers(lineNum);
    }
    return shiftTable;
  }

  @NotNull
  private static List[] newListArray(int size)
  {
    return new List[size];
  }

  private static Column[][] plainStyles(TextLines modifiedText)
  {
    Column[][] result = new Column[modifiedText.size()][];
    for (int i = 0; i < modifiedText.size(); i++)
    {
      String line = modifiedText.get(i);
      Column[] marks = new Column[line.length()];
      for (int j = 0; j < line.length(); j++) {
        marks[j] = Column.PLAIN;
      }
      result[i] = marks;
    }
    return result;
  }

}

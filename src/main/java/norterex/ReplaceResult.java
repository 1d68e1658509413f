/*
 * Replaces a range of lines on one side of a two-sided diff and rebuilds what depends on it.
 * replaceLines splices the new lines into that side's text and sorts the existing hunks into those
 * before the edit, those after it (shifted by the change in line count) and those overlapping it.
 * It merges the overlapping ones with the edit into one range and recomputes a hunk for that range
 * only. Column styles and marker lists are then spliced around the range, and a new SideDiffState,
 * ModelData and DisplayState are wrapped in the result.
 */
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

  private final SideDiffState diffState;
  private final ModelData model;
  private final DisplayState displayState;
  private final Bindings bindings;

  /**
   * dstRawFrom..dstRawTo is a half-open range of the edited side's lines. Model hunks use
   * inclusive ends, so 1 is added to each end to make it half-open.
   */
  public static ReplaceResult replaceLines(@NotNull SideDiffState state, @NotNull Bindings bindings, int dstRawFrom, int dstRawTo, @NotNull List srcRawLines, @NotNull ModelData model, @NotNull Side side, @NotNull DisplayState display, boolean refresh, @NotNull FilterMode filter, boolean useDisplay, int maxLength)
  {
    // Bindings must arrive empty; the same object goes into the new state and into the result.
    Preconditions.check(bindings.isEmpty());
    Preconditions.verify(dstRawFrom <= dstRawTo, () -> "dstRawFromTo.2;dstRawFrom=" + dstRawFrom + ";dstRawTo=" + dstRawTo);
    List dstRawLines = state.getTexts(side);
    TextLines otherText = TextLines.of(state.getTexts(side.opposite()));
    List dstRawRemoved = dstRawLines.subList(dstRawFrom, dstRawTo);
    if (log.isDebugEnabled()) {
      log.debug("Replacing lines on " + side);
      dstRawRemoved.forEach((Consumer<String>)line -> log.debug("- " + UrlUtil.escape(line, false)));
      srcRawLines.forEach((Consumer<String>)line -> log.debug("+ " + UrlUtil.escape(line, false)));
    }
    List dstRawBefore = dstRawLines.subList(0, dstRawFrom);
    List dstRawAfter = dstRawLines.subList(dstRawTo, dstRawLines.size());
    // at the end of the text, a trailing line break (or nothing at all) needs an empty last line
    if (((srcRawLines.size() >= 1) && (TextUtil.endsWithNewline((String)srcRawLines.getLast())) && (dstRawAfter.isEmpty())) || ((srcRawLines.isEmpty()) && (dstRawAfter.isEmpty())))
    {
      // Copy before adding, so the caller's list is left untouched and an unmodifiable one does
      // not fail.
      srcRawLines = new ArrayList(srcRawLines);
      srcRawLines.add("");
    }
    // E.g. 10 lines with 2..4 replaced by 3 lines give 2 + 3 + 6 = 11 lines.
    List updatedLines = new ArrayList();
    updatedLines.addAll(dstRawBefore);
    updatedLines.addAll(srcRawLines);
    updatedLines.addAll(dstRawAfter);

    TextLines updatedText = TextLines.of(updatedLines);
    // The range to re-diff starts as the whole text on both sides and is narrowed by hunks lying
    // clear of the edit.
    int sideReplaceFrom = 0;
    int sideReplaceTo = state.getTexts(side).size();
    int otherReplaceFrom = 0;
    int otherReplaceTo = state.getTexts(side.opposite()).size();
    // E.g. 3 new lines for 2 removed give +1 on the edited side and 0 on the other.
    int countDiff = srcRawLines.size() - dstRawRemoved.size();
    int leftOffset = side.isLeft() ? countDiff : 0;
    int rightOffset = side.isLeft() ? 0 : countDiff;

    List hunksBefore = new ArrayList();
    List shiftedHunks = new ArrayList();
    boolean hasOverlap = false;
    // A hunk ending exactly at dstRawFrom, or starting exactly at dstRawTo, counts as overlapping,
    // so an edit that touches a hunk is merged with it.
    for (SequenceBlock hunk : Preconditions.checkNotNull(model.getBlocks()))
    {
      int sideHunkStart = hunk.getFrom(side);
      int sideHunkEnd = hunk.getTo(side) + 1;
      int otherHunkStart = hunk.getFrom(side.opposite());
      int otherHunkEnd = hunk.getTo(side.opposite()) + 1;

      Preconditions.check(sideHunkEnd >= sideHunkStart);
      Preconditions.check(otherHunkEnd >= otherHunkStart);

      if (sideHunkEnd < dstRawFrom)  // a hunk before the replaced lines
      {
        hunksBefore.add(hunk);
        // The end is never below the start, so this takes the hunk's end; the last before-hunk
        // seen sets where the range begins.
        sideReplaceFrom = Math.max(sideHunkStart, sideHunkEnd);
        otherReplaceFrom = Math.max(otherHunkStart, otherHunkEnd);
      } else if (sideHunkStart > dstRawTo && sideHunkStart > dstRawFrom)  // a hunk after the replaced lines
      {
        shiftedHunks.add(new SequenceBlock(hunk.getLeftFrom() + leftOffset, hunk.getLeftTo() + leftOffset, hunk.getRightFrom() + rightOffset, hunk.getRightTo() + rightOffset));
        sideReplaceTo = Math.min(sideReplaceTo, sideHunkStart);
        otherReplaceTo = Math.min(otherReplaceTo, otherHunkStart);
      } else  // a hunk overlapping them
      {
        // Only the first overlapping hunk starting at or before the edit moves the range start
        // back. Overlapping hunks join neither list; the merged hunk below replaces them.
        if (sideHunkStart <= dstRawFrom && !hasOverlap) {
          sideReplaceFrom = sideHunkStart;
          otherReplaceFrom = otherHunkStart;
          hasOverlap = true;
        }
        // Any overlapping hunk that reaches past the edit extends the range end.
        if (sideHunkEnd >= dstRawTo) {
          sideReplaceTo = sideHunkEnd;
          otherReplaceTo = otherHunkEnd;
        }
      }
    }

    List dstAmendedHunks = new ArrayList(hunksBefore);

    Preconditions.check(sideReplaceFrom >= 0 && sideReplaceTo < Integer.MAX_VALUE);
    Preconditions.check(otherReplaceFrom >= 0 && otherReplaceTo < Integer.MAX_VALUE);

    // End of the range in the new text; e.g. old range 1..6 with +1 becomes 1..7.
    int sideEnd = sideReplaceTo + countDiff;
    TextLines sideModText = updatedText.subRange(sideReplaceFrom, sideEnd);
    SequenceBlock replacedHunk;
    // If the new lines equal the other side's lines over the range, no hunk is needed. Otherwise a
    // hunk with inclusive ends is built, with the left range always first.
    if (!sideModText.equals(otherText.subRange(otherReplaceFrom, otherReplaceTo)))
    {
      if (side.isLeft()) {
        replacedHunk = new SequenceBlock(sideReplaceFrom, sideEnd - 1, otherReplaceFrom, otherReplaceTo - 1);
      } else {
        replacedHunk = new SequenceBlock(otherReplaceFrom, otherReplaceTo - 1, sideReplaceFrom, sideEnd - 1);
      }
      dstAmendedHunks.add(replacedHunk);
    }
    else
    {
      replacedHunk = null;
    }

    dstAmendedHunks.addAll(shiftedHunks);

    int foilCount = otherReplaceTo - otherReplaceFrom;
    int changeCount = sideModText.size();

    // Markers in the range are cleared on both sides: changeCount null slots on the edited side,
    // and foilCount null slots on the other side, which keeps its size.
    List[] sideMarkers = markersFor(state, sideReplaceFrom, sideReplaceTo, changeCount, false, side);
    List[] otherMarkers = markersFor(state, otherReplaceFrom, otherReplaceTo, foilCount, false, side.opposite());

    ColumnStyle[][] dstModStyles;
    List foilAmendedHunks;
    // Without a hunk the new lines equal the other side's, so they reuse its column styles.
    // Otherwise they get plain styles, and rebuildHunks recomputes the hunk and its word markers.
    if (replacedHunk == null)
    {
      dstModStyles = styleRange(otherReplaceFrom, otherReplaceTo, state, side.opposite());
      foilAmendedHunks = dstAmendedHunks;
    }
    else
    {
      dstModStyles = plainStyles(sideModText);
      foilAmendedHunks = rebuildHunks(state, updatedText, sideMarkers, otherText, otherMarkers, WhitespaceMode.None, replacedHunk, dstAmendedHunks, side, maxLength, model.comparison);
    }
    ColumnStyle[][] sideModStyles = spliceStyles(state, sideReplaceFrom, sideReplaceTo, dstModStyles, side);
    // from and to of 0 with no styles copy the other side's styles unchanged; spliceStyles needs
    // at least one line there.
    ColumnStyle[][] foilModStyles = spliceStyles(state, 0, 0, new ColumnStyle[0][], side.opposite());
    WhitespaceMode algorithm = state.getWhitespaceMode();

    SideDiffState updatedState;
    // create takes left before right, so the arguments are swapped when the right side was edited.
    if (side.isLeft()) {
      updatedState = SideDiffState.create(updatedText, otherText, sideModStyles, foilModStyles, foilAmendedHunks, sideMarkers, otherMarkers, algorithm, bindings);
    } else {
      updatedState = SideDiffState.create(otherText, updatedText, foilModStyles, sideModStyles, foilAmendedHunks, otherMarkers, sideMarkers, algorithm, bindings);
    }
    BitSet oldSelection = display.getSelection(side);
    DisplayState newDisplay = DisplayState.create(updatedState, foilAmendedHunks, refresh, filter);
    int oldSize = state.getTexts(side).size();
    int newSize = updatedState.getTexts(side).size();
    List replacedLines = dstRawLines.subList(sideReplaceFrom, sideReplaceTo);
    // correction for a trailing line break in the removed or the inserted lines
    int fix = 0;
    if ((replacedLines.size() > 0) && (sideModText.size() > 0))
    {
      if (TextUtil.endsWithNewline((String)replacedLines.getLast())) {
        fix++;
      }
      if (TextUtil.endsWithNewline(sideModText.get(sideModText.size() - 1))) {
        fix--;
      }
    }
    // E.g. 10 old lines, range 2..5 and 4 new lines must give 11 lines, as 10 + 4 == 11 + 3 when
    // fix is 0.
    Preconditions.check(oldSize + sideModText.size() == newSize + (sideReplaceTo - sideReplaceFrom) + fix);
    if (useDisplay)
    {
      BitSet newSelection = new BitSet(newSize);
      for (int i = 0; i < sideReplaceFrom; i++) {
        newSelection.set(i, oldSelection.get(i));
      }
      int insertedEnd = sideReplaceFrom + sideModText.size();
      newSelection.set(sideReplaceFrom, insertedEnd, true);
      for (int i = sideReplaceTo; i < oldSize; i++) {
        newSelection.set(insertedEnd + (i - sideReplaceTo), oldSelection.get(i));
      }
      newDisplay = newDisplay.withSelection(newSelection, side);
    }
    return new ReplaceResult(updatedState, bindings, new ModelData(foilAmendedHunks, model.comparison), newDisplay);
  }

  private ReplaceResult(SideDiffState diffState, Bindings bindings, ModelData model, DisplayState displayState)
  {
    this.diffState = diffState;
    this.bindings = bindings;
    this.model = model;
    this.displayState = displayState;
  }

  public SideDiffState getDiffState()
  {
    return diffState;
  }

  public Bindings getBindings()
  {
    return bindings;
  }

  public ModelData getModel()
  {
    return model;
  }

  public DisplayState getDisplayState()
  {
    return displayState;
  }

  private static ColumnStyle[][] styleRange(int from, int to, @NotNull SideDiffState state, @NotNull Side side)
  {
    ColumnStyle[][] marks = new ColumnStyle[to - from][];
    for (int r = 0; r < marks.length; r++)
    {
      marks[r] = state.getColumns(from + r, side);
    }
    return marks;
  }

  /**
   * Result has t - (to - from) + mods.length rows; e.g. 10 lines, 2..5 and 4 mods give 11. from
   * must be below the line count.
   */
  private static ColumnStyle[][] spliceStyles(SideDiffState state, int from, int to, ColumnStyle[][] mods, @NotNull Side side)
  {
    int t = state.getTexts(side).size();
    Preconditions.check((from >= 0) && (from < t));
    Preconditions.check((to >= from) && (to <= t));
    ColumnStyle[][] styles = new ColumnStyle[t - (to - from) + mods.length][];
    int pos = 0;
    for (int i = 0; i < from; i++)
    {
      styles[(pos++)] = state.getColumns(i, side);
    }
    for (ColumnStyle[] mark : mods) {
      styles[(pos++)] = mark;
    }
    for (int i = to; i < t; i++)
    {
      styles[(pos++)] = state.getColumns(i, side);
    }
    return styles;
  }

  /**
   * Here left means the edited side: swapSides turns the hunk to that orientation before the word
   * diff and back afterwards. If both sides hold at most maxLength characters, the hunk is
   * word-diffed and replaced in the list, at its own position, by the trimmed result blocks.
   * Otherwise the list comes back unchanged.
   */
  private static List rebuildHunks(@NotNull SideDiffState state, @NotNull TextLines oldLeftLines, @NotNull List[] leftMarkers, @NotNull TextLines oldRightLines, @NotNull List[] rightMarkers, @NotNull WhitespaceMode algorithm, @NotNull SequenceBlock hunk, List hunks, @NotNull Side side, int maxLength, @NotNull Comparison comparison)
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
        // CancelChecker.NONE is passed, and a CancelCheckException is rethrown wrapped in
        // UncheckedException.
        wordDiffs = WordDiffer.compute(oldLeftLines, oldRightLines, algorithm, bigEntries, comparison, CancelChecker.NONE);
      }
      catch (CancelCheckException cae)
      {
        throw new UncheckedException(cae);
      }
      // Only lines inside the hunk get new markers; the rest keep what markersFor put there.
      wordDiffs.getMarkers().fill((lineNo, left) -> {
        if ((lineNo >= finalHunk.getLeftFrom()) && (lineNo <= finalHunk.getLeftTo())) {
          leftMarkers[lineNo] = left;
        }
      }, (lineNo, right) -> {
        if ((lineNo >= finalHunk.getRightFrom()) && (lineNo <= finalHunk.getRightTo())) {
          rightMarkers[lineNo] = right;
        }
      }, leftMarkers.length, rightMarkers.length);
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
        // Blocks that trim to nothing on both sides are dropped; the rest return to left-right
        // orientation.
        SequenceBlock chunkNew = trimCommon(chunk, oldLeftLines, oldRightLines, leftMarkers, rightMarkers);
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
    // Too long to word-diff: the other side's markers in the range are restored from the state,
    // with each entry's second value set to its first.
    for (int i = rightFrom; i < rightTo; i++)
    {
      List rightLine = state.getMarkers(i, side.opposite());
      if (rightLine != null)
      {
        rightLine.forEach((Consumer<int[]>)item -> item[1] = item[0]);
        rightMarkers[i] = rightLine;
      }
    }
    return hunks;
  }

  /**
   * Moves both ends inward while the lines match and neither carries markers, clearing markers of
   * trimmed lines. Returns the input when untouched, null when both sides empty, else a new block,
   * possibly empty on one side; e.g. left 3..5 (a, b, c) against right 3..4 (a, c) gives left 4..4
   * and right 4..3.
   */
  @Nullable
  private static SequenceBlock trimCommon(@NotNull SequenceBlock input, @NotNull TextLines oldLeftLines, @NotNull TextLines oldRightLines, @NotNull List[] leftMarkers, @NotNull List[] rightMarkers)
  {
    int leftFrom;
    int leftTo;
    int rightFrom;
    int rightTo;
    leftFrom = input.getLeftFrom();
    leftTo = input.getLeftTo();
    rightFrom = input.getRightFrom();
    rightTo = input.getRightTo();
    while ((leftFrom <= leftTo) && (rightFrom <= rightTo) && (Objects.equals(oldLeftLines.get(leftFrom), oldRightLines.get(rightFrom))) && (isEmpty(leftMarkers[leftFrom])) && (isEmpty(rightMarkers[rightFrom])))
    {
      leftMarkers[leftFrom] = null;
      rightMarkers[rightFrom] = null;
      leftFrom++;
      rightFrom++;
    }
    while ((leftFrom <= leftTo) && (rightFrom <= rightTo) && (Objects.equals(oldLeftLines.get(leftTo), oldRightLines.get(rightTo))) && (isEmpty(leftMarkers[leftTo])) && (isEmpty(rightMarkers[rightTo])))
    {
      leftMarkers[leftTo] = null;
      rightMarkers[rightTo] = null;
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

  /**
   * Same layout as spliceStyles with newTo slots for the range. Slots are null unless
   * withReplacement is set, when they take the state's markers from index from onward with each
   * entry's second value set to its first; both calls here pass false.
   */
  private static List[] markersFor(SideDiffState state, int from, int to, int newTo, boolean withReplacement, @NotNull Side side)
  {
    int t = state.getTexts(side).size();
    Preconditions.check((from >= 0) && (from < t));
    Preconditions.check((to >= from) && (to <= t));
    List[] markers = newListArray(t - (to - from) + newTo);
    int pos = 0;
    for (int i = 0; i < from; i++)
    {
      markers[(pos++)] = state.getMarkers(i, side);
    }
    for (int i = from; i < from + newTo; i++)
    {
      if (withReplacement)
      {
        List line = state.getMarkers(i, side);
        if (line != null) {
          line.forEach((Consumer<int[]>)item -> item[1] = item[0]);
        }
        markers[(pos++)] = line;
      }
      else
      {
        markers[(pos++)] = null;
      }
    }
    for (int i = to; i < t; i++)
    {
      markers[(pos++)] = state.getMarkers(i, side);
    }
    return markers;
  }

  @NotNull
  private static List[] newListArray(int size)
  {
    // Raw List array, since Java cannot create arrays of a generic type.
    return new List[size];
  }

  /**
   * One PLAIN style per character of each line.
   */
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

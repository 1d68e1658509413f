/*
 * Immutable record of one changed region between a left and a right text: a start and end on each
 * side, a change type, an index and per-side lists of MoveSpan entries. The constructor checks
 * both ranges and both span lists before copying the lists, and the Side-taking methods pick the
 * left or the right value.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChangeBlock
  extends ChangeElement
{
  private final int index;
  private final int leftStart;
  private final int leftEnd;
  private final int rightStart;
  private final int rightEnd;
  private final ChangeType type;
  @NotNull
  private final List leftSpans;
  @NotNull
  private final List rightSpans;

  public ChangeBlock(int index, int leftStart, int leftEnd, int rightStart, int rightEnd, @NotNull ChangeType type, @Nullable ChangeModel sequenceBlock)
  {
    this(index, leftStart, leftEnd, rightStart, rightEnd, type, sequenceBlock, List.of(), List.of());
  }

  public ChangeBlock(int index, int leftStart, int leftEnd, int rightStart, int rightEnd, @NotNull ChangeType type, @Nullable ChangeModel sequenceBlock, @NotNull List leftSpans, @NotNull List rightSpans)
  {
    super(sequenceBlock);
    // Ranges may be empty, with end equal to start, but not reversed.
    Preconditions.check(leftEnd >= leftStart);
    Preconditions.check(rightEnd >= rightStart);
    checkSpans(leftSpans, leftStart, leftEnd);
    checkSpans(rightSpans, rightStart, rightEnd);

    this.index = index;
    this.leftStart = leftStart;
    this.leftEnd = leftEnd;
    this.rightStart = rightStart;
    this.rightEnd = rightEnd;
    this.type = type;
    // List.copyOf gives unmodifiable copies, so later changes to the caller's lists do not reach
    // this block.
    this.leftSpans = List.copyOf(leftSpans);
    this.rightSpans = List.copyOf(rightSpans);
  }

  @Override
  public String toString()
  {
    return "[" + leftStart + "-" + leftEnd + " : " + rightStart + "-" + rightEnd + "] - " + type;
  }

  public int getIndex()
  {
    return index;
  }

  public int getLeftStart()
  {
    return leftStart;
  }

  public int getLeftEnd()
  {
    return leftEnd;
  }

  public int getRightStart()
  {
    return rightStart;
  }

  public int getRightEnd()
  {
    return rightEnd;
  }

  public int startFor(@NotNull Side side)
  {
    return side.isLeft() ? leftStart : rightStart;
  }

  public int endFor(@NotNull Side side)
  {
    return side.isLeft() ? leftEnd : rightEnd;
  }

  public int lengthFor(@NotNull Side side)
  {
    // E.g. leftStart 3 and leftEnd 7 give 4.
    return side.isLeft() ? leftEnd - leftStart : rightEnd - rightStart;
  }

  @NotNull
  public ChangeType getType()
  {
    return type;
  }

  @NotNull
  public List spansFor(@NotNull Side side)
  {
    return side.isLeft() ? leftSpans : rightSpans;
  }

  @Nullable
  public MoveSpan spanAt(int index, @NotNull Side side)
  {
    // The index argument is a position, not this block's index; the first span that contains it is
    // returned.
    for (MoveSpan chunk : (List<MoveSpan>)spansFor(side)) {
      if (chunk.contains(index)) {
        return chunk;
      }
    }
    return null;
  }

  private static void checkSpans(@NotNull List spans, int start, int end)
  {
    // Each span must start at or after the previous span's end and finish by end; e.g. with 0..10,
    // spans 2-4 then 4-9 pass, while 2-6 then 5-8 fail.
    int previousEnd = start;
    for (MoveSpan chunk : (List<MoveSpan>)spans)
    {
      Preconditions.check((chunk.getStart() >= previousEnd) && (chunk.getEnd() <= end));
      previousEnd = chunk.getEnd();
    }
  }
}

/*
 * Immutable change record that splits one range at middle: the left side covers start to middle
 * and the right side middle to end, as startFor and endFor return, with a type, an index and a
 * copied MoveSpan list.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ChangeSpan
  extends ChangeElement
{
  private final int index;
  private final int start;
  private final int middle;
  private final int end;
  private final ChangeType type;
  @NotNull
  private final List spans;

  public ChangeSpan(int index, int start, int middle, int end, @NotNull ChangeType type, @Nullable ChangeModel sequenceBlock)
  {
    this(index, start, middle, end, type, sequenceBlock, List.of());
  }

  public ChangeSpan(int index, int start, int middle, int end, @NotNull ChangeType type, @Nullable ChangeModel sequenceBlock, @NotNull List spans)
  {
    super(sequenceBlock);
    // Spans must be ascending, non-overlapping and within start..end, the same rule as in
    // ChangeBlock.
    checkSpans(spans, start, end);
    this.index = index;
    this.start = start;
    this.middle = middle;
    this.end = end;
    this.type = type;
    this.spans = List.copyOf(spans);
  }

  @Override
  public String toString()
  {
    return "{" + index + "," + start + "," + middle + "," + end + "," + type + "}";
  }

  public int getIndex()
  {
    return index;
  }

  public int getStart()
  {
    return start;
  }

  public int getMiddle()
  {
    return middle;
  }

  public int getEnd()
  {
    return end;
  }

  public ChangeType getType()
  {
    return type;
  }

  @Nullable
  public MoveSpan findSpan(int lineNumber)
  {
    // Linear scan; the first span containing the line is returned.
    for (MoveSpan span : (List<MoveSpan>)spans) {
      if (span.contains(lineNumber)) {
        return span;
      }
    }
    return null;
  }

  public int startFor(boolean isLeft)
  {
    // E.g. start 2, middle 5 and end 9 give 2 for the left and 5 for the right.
    return isLeft ? start : middle;
  }

  public int endFor(boolean isLeft)
  {
    return isLeft ? middle : end;
  }

  private static void checkSpans(@NotNull List sorted, int start, int end)
  {
    int previousEnd = start;
    for (MoveSpan span : (List<MoveSpan>)sorted)
    {
      Preconditions.check((span.getStart() >= previousEnd) && (span.getEnd() <= end));
      previousEnd = span.getEnd();
    }
  }
}

package norterex;

import org.jetbrains.annotations.NotNull;

final class SequencePairDiff
  implements ScoringModel
{
  private final DiffBlock first;
  private final DiffBlock second;

  SequencePairDiff( @NotNull DiffBlock first, @NotNull DiffBlock second )
  {
    this.first = first;
    this.second = second;
  }

  /**
   * Number of items in the first sequence.
   */
  @Override
  public int lengthA()
  {
    return first.size();
  }

  /**
   * Number of items in the second sequence.
   */
  @Override
  public int lengthB()
  {
    return second.size();
  }

  /**
   * Scores a step between two positions of both sequences. A step over one item
   * of each sequence scores positively if the items are equal and negatively
   * otherwise; a step over only one of the sequences (insertion or deletion)
   * always scores negatively.
   */
  @Override
  public int computeScore( int aStart, int bStart, int aEnd, int bEnd )
  {
    // Lengths may be negative, so Math.min makes a step in either direction read the same item.
    final int aLength = aEnd - aStart;
    final int bLength = bEnd - bStart;
    if ( aLength != 0 && bLength != 0 )
    {
      // Step positions are relative to the block, so the block start is added to get token
      // indices.
      final int aIndex = first.getStart() + Math.min( aStart, aEnd );
      final int bIndex = second.getStart() + Math.min( bStart, bEnd );
      // Example: weights 3 and 5 give +3 on a match and -10 on a mismatch.
      return first.tokenAt( aIndex ) == second.tokenAt( bIndex )
             ? Math.min( first.weightAt( aIndex ), second.weightAt( bIndex ) )
             : -2 * Math.max( first.weightAt( aIndex ), second.weightAt( bIndex ) );
    }
    // Only one side advances, so the cost is twice that item's weight. If neither advances, the B
    // item at bStart is still read.
    if ( aLength != 0 )
    {
      return -2 * first.weightAt( first.getStart() + Math.min( aStart, aEnd ) );
    }
    return -2 * second.weightAt( second.getStart() + Math.min( bStart, bEnd ) );
  }

  @Override
  @NotNull
  public ScoringNode newNode( int value, @NotNull ScoringPosition from, @NotNull ScoringPosition to, boolean local )
  {
    return new ScoringNode( value, from, to, local );
  }
}

/*
 * Judges whether two token blocks are similar by aligning their token ids and measuring how many
 * characters of the first block stay unaligned. A size-dependent threshold from a ThresholdTable
 * yields a minimum match length in tokens, and blocks too short for it are rejected before any
 * alignment. Otherwise the blocks' dictionary ids are remapped through a mapping over just the ids
 * they use, PathSearch finds aligned ranges, and the uncovered characters give the returned value,
 * which drops as more of the first block is covered.
 */
package norterex;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class SimilarityScorer
{
  @NotNull
  private final ThresholdTable table;

  SimilarityScorer( @NotNull ThresholdTable table )
  {
    this.table = table;
  }

  /**
   * Returns the ratio of the first threshold that itemCount does not exceed, scanning in array
   * order; non-positive counts and counts above every threshold get the default ratio. Example
   * with thresholds {4, 8} and ratios {0.95, 0.85}: 6 gives 0.85 and 9 gives the default.
   */
  double thresholdFor( int itemCount )
  {
    if ( itemCount <= 0 )
    {
      return table.defaultRatio();
    }
    final int[] thresholds = table.thresholds();
    for ( int i = 0; i < thresholds.length; i++ )
    {
      if ( itemCount <= thresholds[ i ] )
      {
        return table.ratios()[ i ];
      }
    }
    return table.defaultRatio();
  }


  @NotNull
  AlignResult compare(
    @NotNull DiffBlock a,
    @NotNull DiffBlock b,
    @NotNull ProgressMonitor monitor )
    throws DiffCancelledException
  {
    // The smaller block's size picks the threshold, so a short block paired with a long one gets
    // the short block's ratio.
    return computeMatch(
      a,
      b,
      thresholdFor( Math.min( a.size(), b.size() ) ),
      monitor );
  }


  @NotNull
  AlignResult compareWithThreshold(
    @NotNull DiffBlock a,
    @NotNull DiffBlock b,
    double threshold,
    @NotNull ProgressMonitor monitor )
    throws DiffCancelledException
  {
    return computeMatch( a, b, threshold, monitor );
  }


  @NotNull
  private static AlignResult computeMatch(
    @NotNull DiffBlock a,
    @NotNull DiffBlock b,
    double threshold,
    @NotNull ProgressMonitor monitor )
    throws DiffCancelledException
  {
    // Unready blocks yield similarity -1.0 instead of an exception.
    if ( !a.isReady() || !b.isReady() )
    {
      return new AlignResult( threshold, -1.0 );
    }
    final TokenDictionary dictionary = a.getDictionary();
    // Token ids are only comparable within one dictionary, so both blocks must share the same
    // instance.
    Preconditions.check( dictionary == b.getDictionary() );
    final double similarity = computeSimilarity(
      dictionary,
      a.getTokenIndices(),
      a.getStart(),
      a.getEnd(),
      a.getSpanLengths(),
      b.getTokenIndices(),
      b.getStart(),
      b.getEnd(),
      b.getSpanLengths(),
      threshold,
      monitor );
    return new AlignResult(
      threshold,
      similarity );
  }


  private static double computeSimilarity(
    @NotNull TokenDictionary dictionary,
    @NotNull int[] aTokens,
    int aStart,
    int aEnd,
    @NotNull int[] aSpanLengths,
    @NotNull int[] bTokens,
    int bStart,
    int bEnd,
    @NotNull int[] bSpanLengths,
    double threshold,
    @NotNull ProgressMonitor monitor )
    throws DiffCancelledException
  {
    final int aCount = aEnd - aStart;
    final int bCount = bEnd - bStart;
    final int maxSpan = Math.max(
      maxInRange( aSpanLengths, aStart, aEnd ),
      maxInRange( bSpanLengths, bStart, bEnd ) );
    final int totalChars = sumRange( aSpanLengths, aStart, aEnd );
    // Only this addition is widened to long; each side's sum stays int.
    final long maxChars = (long) totalChars + sumRange( bSpanLengths, bStart, bEnd );
    final int minMatchTokens = minMatchLength( maxChars, maxSpan, threshold );
    // Skips the alignment and returns -1.0 when the smaller block has fewer tokens than the
    // minimum.
    if ( Math.min( aCount, bCount ) < minMatchTokens )
    {
      return -1.0;
    }
    final SymbolSequences sequences = buildAlignment(
      dictionary,
      aTokens,
      aStart,
      aEnd,
      bTokens,
      bStart,
      bEnd );
    final AlignmentGraph graph = new AlignmentGraph( sequences );
    final AlignmentOptions heuristic = new AlignmentOptions( true );
    final List paths;
    try
    {
      paths = PathSearch.findPaths(
        sequences,
        graph,
        heuristic,
        new MatchLengthLimit(
          minMatchTokens,
          monitor ) );
    }
    catch ( DiffAbortException abort )
    {
      // DiffAbortException is a DiffCancelledException, so it must be caught first; it gives -1.0
      // directly.
      return -1.0;
    }
    catch ( DiffCancelledException cancelled )
    {
      // Any other cancellation lets the monitor's own check throw first, falling back to -1.0 only
      // if it does not.
      monitor.checkCancelled( 0 );
      return -1.0;
    }
    // Subtracts each path's characters from the first block's total; path ends are inclusive and
    // relative to aStart.
    int uncoveredChars = totalChars;
    for ( AlignedRange path : (List<AlignedRange>) paths )
    {
      uncoveredChars -= sumInclusive(
        aSpanLengths,
        aStart + path.getStart(),
        aStart + path.getEnd() );
    }
    // Reached only when both blocks have no characters, which also makes the minimum match length
    // 0.
    if ( maxChars == 0L )
    {
      return 1.0;
    }
    // Example: first block 100 characters with 70 aligned, second block 120: 2 * 30 / 220 is about
    // 0.27.
    return 2.0 * uncoveredChars / maxChars;
  }


  /**
   * Threshold times the combined character count, divided by twice the widest token span, rounded
   * up; 0 when every span is 0. Example: threshold 0.6, 200 characters, widest span 10 gives
   * ceil(120 / 20) = 6 tokens.
   */
  private static int minMatchLength( long maxChars, int maxSpan, double threshold )
  {
    return maxSpan > 0
           ? (int) Math.ceil( threshold * maxChars / ( 2.0 * maxSpan ) )
           : 0;
  }


  /**
   * True when matched exceeds inserted + removed - 2 * moved. Example: 10, 6, 3 give 10, so
   * matched 11 exceeds it.
   */
  private static boolean exceedsBudget( int inserted, int removed, int moved, int matched )
  {
    return matched > budgetDelta( inserted, removed, moved );
  }


  /**
   * Computed in long so the sum cannot overflow int.
   */
  private static long budgetDelta( int inserted, int removed, int moved )
  {
    return (long) inserted + removed - 2L * moved;
  }


  /**
   * Copies each block's ids, gathering the distinct ones in first-seen order (first block, then
   * second), asks the dictionary for a mapping over only those ids and rewrites both arrays
   * through it; the mapping's size becomes symbolCount.
   */
  @NotNull
  private static SymbolSequences buildAlignment(
    @NotNull TokenDictionary dictionary,
    @NotNull int[] aTokens,
    int aStart,
    int aEnd,
    @NotNull int[] bTokens,
    int bStart,
    int bEnd )
  {
    final int[] aIds = new int[ aEnd - aStart ];
    final int[] bIds = new int[ bEnd - bStart ];
    final Set tokenIds = new LinkedHashSet();
    int i = 0;
    while ( i < aIds.length )
    {
      final int id = aTokens[ aStart + i ];
      aIds[ i ] = id;
      tokenIds.add( id );
      i++;
    }
    i = 0;
    while ( i < bIds.length )
    {
      final int id = bTokens[ bStart + i ];
      bIds[ i ] = id;
      tokenIds.add( id );
      i++;
    }
    final TokenMapping mapping = dictionary.createMapping( tokenIds );
    i = 0;
    while ( i < aIds.length )
    {
      aIds[ i ] = mapping.map( aIds[ i ] );
      i++;
    }
    i = 0;
    while ( i < bIds.length )
    {
      bIds[ i ] = mapping.map( bIds[ i ] );
      i++;
    }
    final int symbolCount = mapping.size();
    return new AlignedSequences(
      symbolCount,
      aIds,
      bIds );
  }


  /**
   * Returns 0 for an empty range, and never less than 0.
   */
  private static int maxInRange( @NotNull int[] values, int start, int end )
  {
    int max = 0;
    for ( int i = start; i < end; i++ )
    {
      max = Math.max( max, values[ i ] );
    }
    return max;
  }


  /**
   * Half-open range summed in int.
   */
  private static int sumRange( @NotNull int[] values, int start, int end )
  {
    int sum = 0;
    for ( int i = start; i < end; i++ )
    {
      sum += values[ i ];
    }
    return sum;
  }


  /**
   * Inclusive range; start greater than end gives 0.
   */
  private static int sumInclusive( @NotNull int[] values, int start, int end )
  {
    if ( start > end )
    {
      return 0;
    }
    int sum = 0;
    for ( int i = start; i <= end; i++ )
    {
      sum += values[ i ];
    }
    return sum;
  }
}

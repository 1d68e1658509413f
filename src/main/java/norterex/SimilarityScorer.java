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
    if ( a == null )
    {
      throwNullArgument( 4 );
    }
    if ( b == null )
    {
      throwNullArgument( 5 );
    }
    if ( monitor == null )
    {
      throwNullArgument( 6 );
    }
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
    if ( a == null )
    {
      throwNullArgument( 7 );
    }
    if ( b == null )
    {
      throwNullArgument( 8 );
    }
    if ( monitor == null )
    {
      throwNullArgument( 9 );
    }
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
    if ( a == null )
    {
      throwNullArgument( 11 );
    }
    if ( b == null )
    {
      throwNullArgument( 12 );
    }
    if ( monitor == null )
    {
      throwNullArgument( 13 );
    }
    if ( !a.isReady() || !b.isReady() )
    {
      return new AlignResult( threshold, -1.0 );
    }
    final TokenDictionary sequences = a.getSequence();
    Preconditions.check( sequences == b.getSequence() );
    final double similarity = computeSimilarity(
      sequences,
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
    @NotNull TokenDictionary sequences,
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
    if ( sequences == null )
    {
      throwNullArgument( 15 );
    }
    if ( aTokens == null )
    {
      throwNullArgument( 16 );
    }
    if ( aSpanLengths == null )
    {
      throwNullArgument( 17 );
    }
    if ( bTokens == null )
    {
      throwNullArgument( 18 );
    }
    if ( bSpanLengths == null )
    {
      throwNullArgument( 19 );
    }
    if ( monitor == null )
    {
      throwNullArgument( 20 );
    }
    final int aCount = aEnd - aStart;
    final int bCount = bEnd - bStart;
    final int maxSpan = Math.max(
      maxInRange( aSpanLengths, aStart, aEnd ),
      maxInRange( bSpanLengths, bStart, bEnd ) );
    final int totalBytes = sumRange( aSpanLengths, aStart, aEnd );
    final long maxBytes = (long) totalBytes + sumRange( bSpanLengths, bStart, bEnd );
    final int minMatchBytes = minMatchLength( maxBytes, maxSpan, threshold );
    if ( Math.min( aCount, bCount ) < minMatchBytes )
    {
      return -1.0;
    }
    final SymbolSequences alignments = buildAlignment(
      sequences,
      aTokens,
      aStart,
      aEnd,
      bTokens,
      bStart,
      bEnd );
    final AlignmentGraph graph = new AlignmentGraph( alignments );
    final AlignmentOptions heuristic = new AlignmentOptions( true );
    final List paths;
    try
    {
      paths = PathSearch.findPaths(
        alignments,
        graph,
        heuristic,
        new MatchLengthLimit(
          minMatchBytes,
          monitor ) );
    }
    catch ( DiffAbortException abort )
    {
      return -1.0;
    }
    catch ( DiffCancelledException cancelled )
    {
      monitor.checkCancelled( 0 );
      return -1.0;
    }
    int uncoveredBytes = totalBytes;
    for ( AlignedRange path : (List<AlignedRange>) paths )
    {
      uncoveredBytes -= sumInclusive(
        aSpanLengths,
        aStart + path.getStart(),
        aStart + path.getEnd() );
    }
    if ( maxBytes == 0L )
    {
      return 1.0;
    }
    return 2.0 * uncoveredBytes / maxBytes;
  }


  private static int minMatchLength( long maxBytes, int maxSpan, double threshold )
  {
    return maxSpan > 0
           ? (int) Math.ceil( threshold * maxBytes / ( 2.0 * maxSpan ) )
           : 0;
  }


  private static boolean exceedsBudget( int inserted, int removed, int moved, int matched )
  {
    return matched > budgetDelta( inserted, removed, moved );
  }


  private static long budgetDelta( int inserted, int removed, int moved )
  {
    return (long) inserted + removed - 2L * moved;
  }


  @NotNull
  private static SymbolSequences buildAlignment(
    @NotNull TokenDictionary sequences,
    @NotNull int[] aTokens,
    int aStart,
    int aEnd,
    @NotNull int[] bTokens,
    int bStart,
    int bEnd )
  {
    if ( sequences == null )
    {
      throwNullArgument( 21 );
    }
    if ( aTokens == null )
    {
      throwNullArgument( 22 );
    }
    if ( bTokens == null )
    {
      throwNullArgument( 23 );
    }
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
      final int id2 = bTokens[ bStart + i ];
      bIds[ i ] = id2;
      tokenIds.add( id2 );
      i++;
    }
    final TokenMapping mapping = sequences.createMapping( tokenIds );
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


  private static int maxInRange( @NotNull int[] values, int start, int end )
  {
    if ( values == null )
    {
      throwNullArgument( 29 );
    }
    int max = 0;
    for ( int i = start; i < end; i++ )
    {
      max = Math.max( max, values[ i ] );
    }
    return max;
  }


  private static int sumRange( @NotNull int[] values, int start, int end )
  {
    if ( values == null )
    {
      throwNullArgument( 30 );
    }
    int sum = 0;
    for ( int i = start; i < end; i++ )
    {
      sum += values[ i ];
    }
    return sum;
  }


  private static int sumInclusive( @NotNull int[] values, int start, int end )
  {
    if ( values == null )
    {
      throwNullArgument( 31 );
    }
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


  private static void throwNullArgument( int argIndex )
  {
    final Object[] args = new Object[ 1 ];
    final String message;
    final String format;
    final RuntimeException exception;
    switch( argIndex )
    {
      case 26:
      case 28:
      {
        format = "@NotNull method must not return null";
        break;
      }
      default:
        format = "Argument %s for @NotNull parameter must not be null";
    }
    switch( argIndex )
    {
      case 26:
      case 28:
      {
        break;
      }
      default:
        args[ 0 ] = "0";
        break;
      case 2:
      case 5:
      case 8:
      case 12:
      case 16:
      case 22:
      case 25:
        args[ 0 ] = "1";
        break;
      case 3:
      case 6:
        args[ 0 ] = "2";
        break;
      case 9:
      case 10:
      case 13:
      case 14:
        args[ 0 ] = "3";
        break;
      case 17:
      case 23:
        args[ 0 ] = "4";
        break;
      case 18:
        args[ 0 ] = "5";
        break;
      case 19:
        args[ 0 ] = "8";
        break;
      case 20:
        args[ 0 ] = "10";
        break;
    }
    message = String.format( format, args );
    switch( argIndex )
    {
      case 26:
      case 28:
      {
        exception = new IllegalStateException( message );
        break;
      }
      default:
        exception = new IllegalArgumentException( message );
    }
    throw exception;
  }
}

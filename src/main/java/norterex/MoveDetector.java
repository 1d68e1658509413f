package norterex;

import com.syntevo.q.core.prop.IntProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class MoveDetector
  implements MoveDetection
{
  private static final IntProperty minSimilarityProp = new MinimumMoveSimilarityProp();
  private final SimilarityScorer scorer;

  public static SimilarityScorer createScorer()
  {
    final ThresholdTable table = ThresholdTable.create(
      minSimilarityProp.getValue(),
      new int[]{ 4, 8, 16, 32 },
      new double[]{ 0.95, 0.85, 0.75, 0.6 } );
    return new SimilarityScorer( table );
  }


  MoveDetector()
  {
    scorer = createScorer();
  }

  @NotNull
  @Override
  public MatchInput detectMoves( @NotNull MatchInput input, @NotNull ProgressMonitor monitor )
    throws DiffCancelledException
  {
    final List aBlocks = input.getFirstBlocks();
    final List bBlocks = input.getSecondBlocks();
    final Map blockToCandidates = new IdentityHashMap();
    final Map aToCandidate = new IdentityHashMap();
    final List candidates = new ArrayList();
    for ( DiffBlock bBlock : (List<DiffBlock>) bBlocks )
    {
      for ( DiffBlock aBlock : (List<DiffBlock>) aBlocks )
      {
        monitor.checkCancelled( 0 );
        AlignResult result = scorer.compare( aBlock, bBlock, monitor );
        if ( !result.isMatch() )
        {
          continue;
        }
        BlockMatch candidate = new BlockMatch( aBlock, bBlock, result.getSimilarity() );
        candidates.add( candidate );
        addCandidate( blockToCandidates, aBlock, candidate );
        addCandidate( aToCandidate, bBlock, candidate );
      }
    }
    assertSorted( candidates );

    // Make matched blocks unique:
    Set matchedA = Collections.newSetFromMap( new IdentityHashMap() );
    Set matchedB = Collections.newSetFromMap( new IdentityHashMap() );
    List moves = new ArrayList();
    for ( BlockMatch candidate : (List<BlockMatch>) candidates )
    {
      monitor.checkCancelled( 0 );
      final List aCandidates = (List) blockToCandidates.get( candidate.getFirstBlock() );
      final List bCandidates = (List) aToCandidate.get( candidate.getSecondBlock() );
      assertSorted( aCandidates );
      assertSorted( bCandidates );
      if ( !aCandidates.contains( candidate ) || !bCandidates.contains( candidate ) ||
           matchedA.contains( candidate.getFirstBlock() ) ||
           matchedB.contains( candidate.getSecondBlock() ) )
      {
        continue;
      }
      matchedA.add( candidate.getFirstBlock() );
      matchedB.add( candidate.getSecondBlock() );
      moves.add( candidate );
    }

    input = input.withMoves(
      moves,
      excludeMatched( aBlocks, matchedA ),
      excludeMatched( bBlocks, matchedB ) );
    if ( input == null )
    {
      throwNullArgument( 2 );
    }
    return input;
  }


  private static void assertSorted( @NotNull List candidates )
  {
    if ( candidates == null )
    {
      throwNullArgument( 3 );
    }
    for ( int i = 1; i < candidates.size(); i++ )
    {
      final BlockMatch previous = (BlockMatch) candidates.get( i - 1 );
      final BlockMatch current = (BlockMatch) candidates.get( i );
      final int previousEndA = previous.getSecondBlock().range.end();
      final int currentEndA = current.getSecondBlock().range.end();
      Preconditions.check(
        previousEndA < currentEndA ||
        previousEndA == currentEndA &&
        previous.getFirstBlock().range.start() <= current.getFirstBlock().range.start() );
    }
  }


  @NotNull
  private static List excludeMatched( @NotNull List blocks, @NotNull Set usedBlocks )
  {
    if ( blocks == null )
    {
      throwNullArgument( 4 );
    }
    if ( usedBlocks == null )
    {
      throwNullArgument( 5 );
    }
    final List unmatched = new ArrayList();
    for ( DiffBlock block : (List<DiffBlock>) blocks )
    {
      if ( !usedBlocks.contains( block ) )
      {
        unmatched.add( block );
      }
    }
    if ( unmatched == null )
    {
      throwNullArgument( 6 );
    }
    return unmatched;
  }


  private static void addCandidate( @NotNull Map candidateIndex, @NotNull DiffBlock block, @NotNull BlockMatch candidate )
  {
    if ( candidateIndex == null )
    {
      throwNullArgument( 7 );
    }
    if ( block == null )
    {
      throwNullArgument( 8 );
    }
    if ( candidate == null )
    {
      throwNullArgument( 9 );
    }
    final List blockCandidates = (List) candidateIndex.computeIfAbsent(
      block,
      aBlock -> new ArrayList() );
    if ( !blockCandidates.isEmpty() && !( candidate.getSimilarity() > ( (BlockMatch) blockCandidates.getFirst() ).getSimilarity() + 1.0E-7 ) )
    {
      if ( Math.abs( candidate.getSimilarity() - ( (BlockMatch) blockCandidates.getFirst() ).getSimilarity() ) <= 1.0E-7 )
      {
        blockCandidates.add( candidate );
      }
    }
    else
    {
      blockCandidates.clear();
      blockCandidates.add( candidate );
    }
  }


  private static void throwNullArgument( int argIndex )
  {
    final Object[] args = new Object[ 1 ];
    final String message;
    final String format;
    final RuntimeException exception;
    switch( argIndex )
    {
      case 2:
      case 6:
      {
        format = "@NotNull method must not return null";
        break;
      }
      default:
        format = "Argument %s for @NotNull parameter must not be null";
    }
    switch( argIndex )
    {
      case 2:
      case 6:
      {
        break;
      }
      default:
        args[ 0 ] = "0";
        break;
      case 1:
      case 5:
      case 8:
        args[ 0 ] = "1";
        break;
      case 9:
        args[ 0 ] = "2";
        break;
    }
    message = String.format( format, args );
    switch( argIndex )
    {
      case 2:
      case 6:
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

/*
 * Pairs blocks of the first side with blocks of the second side as moves. Every pair is scored by
 * a SimilarityScorer built from the minimum-similarity preference, and each matching pair becomes
 * a BlockMatch; per block, identity maps keep only the candidates with the highest similarity
 * value. A second pass walks all candidates in creation order and accepts one when it is still
 * listed for both its blocks and neither block is taken, so each block ends up in at most one
 * move. The result is the input carrying these moves plus the blocks left unmatched on each side.
 */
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
  /**
   * Read only inside createScorer, so each MoveDetector fixes the preference value current at its
   * construction.
   */
  private static final IntProperty minSimilarityProp = new MinimumMoveSimilarityProp();
  private final SimilarityScorer scorer;

  public static SimilarityScorer createScorer()
  {
    // Passes the preference with parallel arrays of block-size limits and ratios;
    // SimilarityScorer.thresholdFor pairs a table's thresholds and ratios by shared index.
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
    final Map candidatesByA = new IdentityHashMap();
    final Map candidatesByB = new IdentityHashMap();
    final List candidates = new ArrayList();
    // Second blocks form the outer loop and first blocks the inner one, giving candidates ordered
    // by second block, then first block, which is the order assertSorted checks.
    for ( DiffBlock bBlock : (List<DiffBlock>) bBlocks )
    {
      for ( DiffBlock aBlock : (List<DiffBlock>) aBlocks )
      {
        // Polled once per pair, since the number of pairs is the product of both list sizes.
        monitor.checkCancelled( 0 );
        AlignResult result = scorer.compare( aBlock, bBlock, monitor );
        if ( !result.isMatch() )
        {
          continue;
        }
        BlockMatch candidate = new BlockMatch( aBlock, bBlock, result.getSimilarity() );
        candidates.add( candidate );
        // A BlockMatch can be displaced from one block's list while staying in the other's; the
        // second pass needs it present in both.
        addCandidate( candidatesByA, aBlock, candidate );
        addCandidate( candidatesByB, bBlock, candidate );
      }
    }
    assertSorted( candidates );

    // Make matched blocks unique:
    Set matchedA = Collections.newSetFromMap( new IdentityHashMap() );
    // Identity-based like the candidate maps, so distinct block instances are tracked separately
    // whatever their equals says.
    Set matchedB = Collections.newSetFromMap( new IdentityHashMap() );
    List moves = new ArrayList();
    for ( BlockMatch candidate : (List<BlockMatch>) candidates )
    {
      monitor.checkCancelled( 0 );
      final List aCandidates = (List) candidatesByA.get( candidate.getFirstBlock() );
      final List bCandidates = (List) candidatesByB.get( candidate.getSecondBlock() );
      assertSorted( aCandidates );
      assertSorted( bCandidates );
      // Because candidates are walked in creation order, the earliest eligible pair wins. Example:
      // A1 has values 0.9 with B1 and 0.8 with B2, and A2 has 0.9 with B2; A1's list holds only
      // A1-B1, so A1-B2 is skipped and A2-B2 is accepted.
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

    // Unmatched blocks keep their original order.
    return input.withMoves(
      moves,
      excludeMatched( aBlocks, matchedA ),
      excludeMatched( bBlocks, matchedB ) );
  }


  /**
   * Checks via Preconditions that candidates are ordered by the end of their second block, ties
   * broken by non-decreasing start of the first block; empty and single-element lists pass.
   */
  private static void assertSorted( @NotNull List candidates )
  {
    for ( int i = 1; i < candidates.size(); i++ )
    {
      final BlockMatch previous = (BlockMatch) candidates.get( i - 1 );
      final BlockMatch current = (BlockMatch) candidates.get( i );
      final int previousEndB = previous.getSecondBlock().range.end();
      final int currentEndB = current.getSecondBlock().range.end();
      Preconditions.check(
        previousEndB < currentEndB ||
        previousEndB == currentEndB &&
        previous.getFirstBlock().range.start() <= current.getFirstBlock().range.start() );
    }
  }


  @NotNull
  private static List excludeMatched( @NotNull List blocks, @NotNull Set usedBlocks )
  {
    final List unmatched = new ArrayList();
    for ( DiffBlock block : (List<DiffBlock>) blocks )
    {
      if ( !usedBlocks.contains( block ) )
      {
        unmatched.add( block );
      }
    }
    return unmatched;
  }


  /**
   * Keeps per block the candidates sharing the highest similarity value seen so far, within a
   * 1.0E-7 tolerance. A value more than the tolerance above the current leader clears the list and
   * starts it anew, one within the tolerance is appended, and a lower one is ignored; an empty
   * list always takes the candidate. Example with leader 0.80: 0.80000005 is appended, 0.85
   * restarts the list, 0.70 is dropped.
   */
  private static void addCandidate( @NotNull Map candidateIndex, @NotNull DiffBlock block, @NotNull BlockMatch candidate )
  {
    final List blockCandidates = (List) candidateIndex.computeIfAbsent(
      block,
      key -> new ArrayList() );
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
}

/*
 * Holds one side's tokens after dropping unwanted ones, plus the token index at which each line
 * starts. create filters the token list and computes the line boundaries; setDictionary must
 * follow to fill per-token dictionary ids and span lengths, and isReady tells whether it has run.
 * Before that, the three getters throw NullPointerException through Objects.requireNonNull.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class SideTokens
{
  @NotNull
  private final TokenList tokens;

  /**
   * Line i owns tokens boundaries[i] up to but excluding boundaries[i + 1]; the array has one more
   * entry than there are lines and starts at 0.
   */
  @NotNull
  final int[] boundaries;

  @Nullable
  private TokenDictionary dictionary;

  @Nullable
  private int[] tokenIndices;

  @Nullable
  private int[] spanLengths;


  private SideTokens( @NotNull TokenList tokens, @NotNull int[] boundaries )
  {
    this.tokens = tokens;
    this.boundaries = boundaries;
  }


  @NotNull
  static SideTokens create( @NotNull LineDocument lineData, @NotNull Pair tokensAndBlanks )
  {
    final TokenList filtered = filterTokens(
      (TokenList) tokensAndBlanks.first,
      (int[]) tokensAndBlanks.second );
    return new SideTokens(
      filtered,
      computeLineBoundaries(
        lineData,
        filtered ) );
  }


  @NotNull
  private static TokenList filterTokens( @NotNull TokenList tokens, @NotNull int[] toRemove )
  {
    // With nothing to remove, the original list is returned instead of a copy.
    if ( toRemove.length == 0 )
    {
      return tokens;
    }
    // Sized for the kept tokens; toRemove must be ascending and duplicate-free for
    // DiffTokenCollector to skip every listed index.
    final IntList starts = new IntList( tokens.size() - toRemove.length );
    final IntList ends = new IntList( tokens.size() - toRemove.length );
    tokens.visit( new DiffTokenCollector( toRemove, starts, ends ) );
    return new TokenList(
      tokens.getSource(),
      starts.toArray(),
      ends.toArray() );
  }


  /**
   * Recomputes ids and span lengths on each call, so rebinding to another dictionary refreshes
   * both.
   */
  void setDictionary( @NotNull TokenDictionary dictionary )
  {
    this.dictionary = dictionary;
    this.tokenIndices = mapTokenIndices(
      this.tokens,
      dictionary );
    this.spanLengths = computeSpanLengths( this.tokens );
  }


  /**
   * Binary search for the last line whose first-token index is at or below position, clamped to
   * the last line. Example: boundaries [0, 2, 3] give 1 for position 2, and 1 for position 5 after
   * clamping from 2. Among empty lines sharing a boundary the last is chosen, and with no lines
   * the result is -1.
   */
  int findBoundary( int position )
  {
    int lower = 0;
    int upper = this.boundaries.length;
    while ( lower + 1 < upper )
    {
      int middle = ( lower + upper ) / 2;
      if ( this.boundaries[ middle ] <= position )
      {
        lower = middle;
        continue;
      }
      upper = middle;
    }
    return Math.min( lower, this.boundaries.length - 2 );
  }


  final boolean isReady()
  {
    return this.dictionary != null &&
           this.tokenIndices != null &&
           this.spanLengths != null;
  }


  @NotNull
  final TokenDictionary getDictionary()
  {
    return Objects.requireNonNull( this.dictionary );
  }


  @NotNull
  final int[] getTokenIndices()
  {
    return Objects.requireNonNull( this.tokenIndices );
  }


  @NotNull
  final int[] getSpanLengths()
  {
    return Objects.requireNonNull( this.spanLengths );
  }


  /**
   * Tokens are compared against the running sum of line lengths, so those lengths must add up to
   * the token offsets. Example: lines of length 4 and 3 with token offsets 0, 2, 5 give [0, 2, 3].
   */
  private static int[] computeLineBoundaries( @NotNull LineDocument lineData, @NotNull TokenList tokens )
  {
    final int[] boundaries = new int[ lineData.getLineCount() + 1 ];
    int tokenIndex = 0;
    int charCount = 0;
    int line = 0;
    while ( line < lineData.getLineCount() )
    {
      charCount += lineData.lines.get( line ).length();
      while ( tokenIndex < tokens.size() && tokens.getOffset( tokenIndex ) < charCount )
      {
        ++tokenIndex;
      }
      boundaries[ line + 1 ] = tokenIndex;
      ++line;
    }
    return boundaries;
  }


  private static int[] mapTokenIndices( @NotNull TokenList tokens, @NotNull TokenDictionary dictionary )
  {
    final int[] indices = new int[ tokens.size() ];
    tokens.visit( ( token, tokenIndex, start, end ) -> {
      indices[ tokenIndex ] = dictionary.getId( token, start, end );
      return true;
    } );
    return indices;
  }


  /**
   * Each span is one more than end - start: start 10 and end 13 give 4.
   */
  private static int[] computeSpanLengths( @NotNull TokenList tokens )
  {
    final int[] spans = new int[ tokens.size() ];
    tokens.visit( ( token, tokenIndex, start, end ) -> {
      spans[ tokenIndex ] = 1 + end - start;
      return true;
    } );
    return spans;
  }
}

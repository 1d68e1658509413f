package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TokenAlignment
{
  @NotNull
  private final TokenList tokens;

  @NotNull
  final int[] boundaries;

  @Nullable
  private TokenDictionary sequence;

  @Nullable
  private int[] tokenIndices;

  @Nullable
  private int[] spanLengths;


  private TokenAlignment( @NotNull TokenList tokens, @NotNull int[] boundaries )
  {
    this.tokens = tokens;
    this.boundaries = boundaries;
  }


  @NotNull
  static TokenAlignment create( @NotNull LineDocument lineData, @NotNull Pair indices )
  {
    final TokenList filtered = filterTokens(
      (TokenList) indices.first,
      (int[]) indices.second );
    return new TokenAlignment(
      filtered,
      computeLineOffsets(
        lineData,
        filtered ) );
  }


  @NotNull
  private static TokenList filterTokens( @NotNull TokenList tokens, @NotNull int[] toRemove )
  {
    if ( toRemove.length == 0 )
    {
      return tokens;
    }
    final IntList removeList = new IntList( tokens.size() - toRemove.length );
    final IntList addLocations = new IntList( tokens.size() - toRemove.length );
    tokens.visit( new DiffTokenCollector( toRemove, removeList, addLocations ) );
    return new TokenList(
      tokens.getSource(),
      removeList.toArray(),
      addLocations.toArray() );
  }


  void setSequence( @NotNull TokenDictionary sequence )
  {
    this.sequence = sequence;
    this.tokenIndices = mapTokenIndices(
      this.tokens,
      sequence );
    this.spanLengths = computeSpanLengths( this.tokens );
  }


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
    return this.sequence != null &&
           this.tokenIndices != null &&
           this.spanLengths != null;
  }


  @NotNull
  final TokenDictionary getSequence()
  {
    return Objects.requireNonNull( this.sequence );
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


  private static int[] computeLineOffsets( @NotNull LineDocument lineData, @NotNull TokenList tokens )
  {
    final int[] offsets = new int[ lineData.getLineCount() + 1 ];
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
      offsets[ line + 1 ] = tokenIndex;
      ++line;
    }
    return offsets;
  }


  private static int[] mapTokenIndices( @NotNull TokenList tokens, @NotNull TokenDictionary sequence )
  {
    final int[] indices = new int[ tokens.size() ];
    tokens.visit( ( token, tokenIndex, position, length ) -> {
      indices[ tokenIndex ] = sequence.getId( token, position, length );
      return true;
    } );
    return indices;
  }


  private static int[] computeSpanLengths( @NotNull TokenList tokens )
  {
    final int[] spans = new int[ tokens.size() ];
    tokens.visit( ( token, tokenIndex, position, length ) -> {
      spans[ tokenIndex ] = 1 + length - position;
      return true;
    } );
    return spans;
  }
}

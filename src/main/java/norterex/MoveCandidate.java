package norterex;

import org.jetbrains.annotations.NotNull;

final class MoveCandidate
{
  @NotNull
  final MoveRecord match;

  @NotNull
  final TokenBlock first;

  @NotNull
  final TokenBlock second;

  final int index;


  MoveCandidate( @NotNull MoveRecord match, @NotNull TokenBlock first, @NotNull TokenBlock second, int index )
  {
    if ( match == null )
    {
      throwNullArgument( 0 );
    }
    if ( first == null )
    {
      throwNullArgument( 1 );
    }
    if ( second == null )
    {
      throwNullArgument( 2 );
    }
    this.match = match;
    this.first = first;
    this.second = second;
    this.index = index;
  }


  final long weight()
  {
    return (long) match.getFirstBlock().totalLength() + match.getSecondBlock().totalLength();
  }

  private static void throwNullArgument( int argIndex )
  {
    final Object[] args = new Object[ 1 ];
    final String message;
    switch( argIndex )
    {
      default:
        args[ 0 ] = "0";
        break;
      case 1:
        args[ 0 ] = "1";
        break;
      case 2:
        args[ 0 ] = "2";
        break;
    }
    message = String.format( "Argument %s for @NotNull parameter must not be null", args );
    throw new IllegalArgumentException( message );
  }
}

package norterex;

class DiffTokenCollector
  implements TokenVisitor
{
  private int position;

  final int[] expected;

  final IntList removedRanges;

  final IntList addedRanges;


  DiffTokenCollector( int[] expected, IntList removedRanges, IntList addedRanges )
  {
    this.expected = expected;
    this.removedRanges = removedRanges;
    this.addedRanges = addedRanges;
  }


  @Override
  public boolean token( String token, int tokenIndex, int start, int end )
  {
    if ( this.position < this.expected.length && this.expected[ this.position ] == tokenIndex )
    {
      ++this.position;
    }
    else
    {
      this.removedRanges.add( start );
      this.addedRanges.add( end );
    }
    return true;
  }
}

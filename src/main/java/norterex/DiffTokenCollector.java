/*
 * TokenVisitor that copies the start and end of each visited token into two IntLists, skipping
 * tokens whose index appears in removedIndices; SideTokens uses it to build a filtered TokenList.
 */
package norterex;

class DiffTokenCollector
  implements TokenVisitor
{
  private int position;

  final int[] removedIndices;

  final IntList starts;

  final IntList ends;


  DiffTokenCollector( int[] removedIndices, IntList starts, IntList ends )
  {
    this.removedIndices = removedIndices;
    this.starts = starts;
    this.ends = ends;
  }


  @Override
  public boolean token( String token, int tokenIndex, int start, int end )
  {
    // Only the next unconsumed entry is compared, so removedIndices must ascend in visit order
    // with no duplicates for every listed token to be skipped.
    if ( this.position < this.removedIndices.length && this.removedIndices[ this.position ] == tokenIndex )
    {
      ++this.position;
    }
    else
    {
      this.starts.add( start );
      this.ends.add( end );
    }
    return true;
  }
}

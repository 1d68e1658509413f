/*
 * DelegatingLineListener that first forwards each added or removed line event, then calls
 * leftLineOf for additions or rightLineOf for removals on the owner's leftLines, rightLines and
 * mergedLines, ignoring the returned values.
 */
package norterex;

class ProxyLineListener
  extends DelegatingLineListener
{
  final WorkingTreeDiffPanel owner;

  ProxyLineListener( WorkingTreeDiffPanel owner, LineListener listener )
  {
    super( listener );
    this.owner = owner;
  }

  @Override
  public void onAdded( int lineNumber )
  {
    super.onAdded( lineNumber );
    this.owner.leftLines.leftLineOf( lineNumber );
    this.owner.rightLines.leftLineOf( lineNumber );
    this.owner.mergedLines.leftLineOf( lineNumber );
  }

  @Override
  public void onRemoved( int lineNumber )
  {
    super.onRemoved( lineNumber );
    this.owner.leftLines.rightLineOf( lineNumber );
    this.owner.rightLines.rightLineOf( lineNumber );
    this.owner.mergedLines.rightLineOf( lineNumber );
  }
}

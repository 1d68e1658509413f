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
    this.owner.leftLines.countLeft( lineNumber );
    this.owner.rightLines.countLeft( lineNumber );
    this.owner.mergedLines.countLeft( lineNumber );
  }

  @Override
  public void onRemoved( int lineNumber )
  {
    super.onRemoved( lineNumber );
    this.owner.leftLines.countRight( lineNumber );
    this.owner.rightLines.countRight( lineNumber );
    this.owner.mergedLines.countRight( lineNumber );
  }
}

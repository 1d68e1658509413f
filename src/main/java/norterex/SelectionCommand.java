/*
 * StyledTextCommand bound to one Side: invoking its selection makes the owner's sideSelection
 * select that Side, while the StyledText goes to the superclass.
 */
package norterex;

import org.eclipse.swt.custom.StyledText;

class SelectionCommand
  extends StyledTextCommand
{
  final Side selection;
  final WorkingTreeDiffPanel owner;

  SelectionCommand(
    WorkingTreeDiffPanel owner,
    StyledText text,
    Side selection )
  {
    super( text );
    this.owner = owner;
    this.selection = selection;
  }

  @Override
  protected void invokeSelection()
  {
    this.owner.sideSelection.select( this.selection );
  }
}

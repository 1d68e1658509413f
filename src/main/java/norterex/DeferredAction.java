package norterex;

class DeferredAction
  extends Action
{
  final Task action;

  DeferredAction( WorkingTreeDiffPanel owner, Task action )
  {
    this.action = action;
  }

  @Override
  protected void run()
  {
    this.action.run();
  }
}

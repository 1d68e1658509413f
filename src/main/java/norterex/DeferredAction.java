/*
 * An Action that runs the Task given at construction each time run() is invoked.
 */
package norterex;

class DeferredAction
  extends Action
{
  final Task task;

  DeferredAction( WorkingTreeDiffPanel owner, Task task )
  {
    this.task = task;
  }

  @Override
  protected void run()
  {
    this.task.run();
  }
}

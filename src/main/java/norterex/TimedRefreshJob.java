/*
 * A timed task, created with an interval, a repeat flag and a widget, that calls the owning
 * panel's refreshState on every tick.
 */
package norterex;

import org.eclipse.swt.widgets.Widget;

class TimedRefreshJob extends TimedTask {
   final AgentPanel owner;

   TimedRefreshJob(AgentPanel owner, int intervalMs, boolean repeating, Widget widget) {
      this.owner = owner;
      super(intervalMs, repeating, widget);
   }

   @Override
   protected void onTick() {
      this.owner.refreshState();
   }
}

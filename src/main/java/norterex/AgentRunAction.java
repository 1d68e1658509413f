/*
 * An action that is enabled only while the owning panel's host context is available; running it
 * calls the panel's runAction.
 */
package norterex;

class AgentRunAction extends Action {
   final AgentPanel owner;

   AgentRunAction(AgentPanel owner, String text) {
      this.owner = owner;
      super(text);
   }

   @Override
   protected boolean isEnabled() {
      return this.owner.host.getContext().isAvailable();
   }

   @Override
   protected void run() {
      this.owner.runAction();
   }
}

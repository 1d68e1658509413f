package norterex;

class OwnerAction extends Action {
   final AgentPanel owner;

   OwnerAction(AgentPanel owner, String text) {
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

/*
 * Action that, when run, hands its stored block and session record to the panel's apply method; it
 * adds no behavior of its own.
 */
package norterex;

class ApplyAction extends Action {

    ApplyAction(
            final AgentPanel panel,
            final AgentBlock block,
            final SessionRecord session) {
        this.panel = panel;
        this.block = block;
        this.session = session;
    }

    @Override
    protected void run() {
        panel.apply(block, session);
    }

    final AgentPanel panel;
    final AgentBlock block;
    final SessionRecord session;

}

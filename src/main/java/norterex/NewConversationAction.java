/*
 * Action for one backend's button: it is enabled while the panel's enabledCheck returns true, and
 * running it passes that backend to the panel's onSelect.
 */
package norterex;

class NewConversationAction extends Action {

    NewConversationAction(final AgentSessionsPanel panel,
                    final String label,
                    final AgentBackend backend) {
        super(label);
        this.panel = panel;
        this.backend = backend;
    }

    @Override
    protected boolean isEnabled() {
        return panel.enabledCheck.getAsBoolean();
    }

    @Override
    protected void run() {
        panel.onSelect.accept(backend);
    }

    final AgentSessionsPanel panel;
    final AgentBackend backend;

}

package norterex;

class NewConversationAction extends Action {

    NewConversationAction(final AgentSessionsPanel panel,
                    final String label,
                    final AgentBackend conversation) {
        super(label);
        this.panel = panel;
        this.conversation = conversation;
    }

    @Override
    protected boolean isEnabled() {
        return panel.enabledCheck.getAsBoolean();
    }

    @Override
    protected void run() {
        panel.onSelect.accept(conversation);
    }

    final AgentSessionsPanel panel;
    final AgentBackend conversation;

}

package norterex;

class AutoDetectAction extends Action {
     final CodexSettingsPanel2 panel;

    AutoDetectAction(CodexSettingsPanel2 codexSettingsPanel2, String label) {
        super(label);
        this.panel = codexSettingsPanel2;
    }

    @Override
    protected void run() {
        this.panel.scheduleAutoDetect();
    }
}

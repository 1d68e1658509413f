/*
 * Button action that, when run, asks its owning settings page to schedule Codex auto-detection.
 */
package norterex;

class AutoDetectAction extends Action {
     final CodexSettingsPage panel;

    AutoDetectAction(CodexSettingsPage panel, String label) {
        super(label);
        this.panel = panel;
    }

    @Override
    protected void run() {
        this.panel.scheduleAutoDetect();
    }
}

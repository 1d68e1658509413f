package norterex;

import org.eclipse.swt.widgets.Text;

class InsertTextAction extends Action {

    InsertTextAction(
            final AgentPanel panel,
            final String label,
            final String text) {
        super(label);
        this.panel = panel;
        this.text = text;
    }

    @Override
    protected void run() {
        final Text textWidget = panel.promptField.getWidget();
        final var cursorPos = textWidget.getSelection().x;
        textWidget.insert(text);
        textWidget.setSelection(
                cursorPos, cursorPos + text.length());
    }

    final AgentPanel panel;
    final String text;

}

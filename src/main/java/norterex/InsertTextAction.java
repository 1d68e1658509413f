/*
 * Inserts fixed text at the prompt field's selection start and then selects it; with the caret at
 * 5 and the text abc, the selection becomes 5 to 8.
 */
package norterex;

import org.eclipse.swt.custom.StyledText;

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
        final StyledText textWidget = panel.promptField.getTextWidget();
        final var cursorPos = textWidget.getSelection().x;
        textWidget.insert(text);
        textWidget.setSelection(
                cursorPos, cursorPos + text.length());
    }

    final AgentPanel panel;
    final String text;

}

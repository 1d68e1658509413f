/*
 * Menu action that copies the output view's selection; it is enabled only while at least one
 * character is selected.
 */
package norterex;

class CopySelectionMenuItem extends Action {
	final OutputCopyMenu owner;

	CopySelectionMenuItem(OutputCopyMenu owner, String text) {
		super(text);
		this.owner = owner;
		updateEnabled();
	}

	@Override
	protected boolean computeEnabled() {
		return this.owner.owner.outputText.getSelectionCount() > 0;
	}

	@Override
	protected void run() {
		this.owner.owner.copySelection();
	}
}

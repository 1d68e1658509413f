package norterex;

class SelectAllMenuItem extends Action {
	final SelectAllMenu owner;

	SelectAllMenuItem(SelectAllMenu owner, String text) {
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

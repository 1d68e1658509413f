package norterex;

import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.jetbrains.annotations.NotNull;

class OutputAccessibility extends AccessibleControlAdapter {
	final OutputView owner;

	OutputAccessibility(OutputView owner) {
		this.owner = owner;
	}

	@Override
	public void getValue(@NotNull AccessibleControlEvent event) {
		if (event.childID == ACC.CHILDID_SELF) {
			RenderedLine collapsible = this.owner.getCurrentLine();
			if (collapsible != null) {
				event.result = collapsible.getText();
			}
		}
	}

	@Override
	public void getState(@NotNull AccessibleControlEvent event) {
		if (event.childID != ACC.CHILDID_SELF) {
			return;
		}
		RenderedLine collapsible = this.owner.getCurrentLine();
		if (collapsible == null || !collapsible.isCollapsible()) {
			return;
		}
		event.detail |= collapsible.isExpanded()
				? ACC.STATE_EXPANDED
				: ACC.STATE_COLLAPSED;
	}
}

/*
 * Exposes the output view's current line to accessibility clients: the value is its text, and the
 * state marks a collapsible line as expanded or collapsed. Both answer only for the control itself
 * (CHILDID_SELF) and leave the event unchanged when there is no current line.
 */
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
			RenderedLine line = this.owner.getCurrentLine();
			if (line != null) {
				event.result = line.getText();
			}
		}
	}

	@Override
	public void getState(@NotNull AccessibleControlEvent event) {
		if (event.childID != ACC.CHILDID_SELF) {
			return;
		}
		RenderedLine line = this.owner.getCurrentLine();
		if (line == null || !line.isCollapsible()) {
			return;
		}
		event.detail |= line.isExpanded()
				? ACC.STATE_EXPANDED
				: ACC.STATE_COLLAPSED;
	}
}

/*
 * Exposes exactly one accessible action, at index 0, which runs the bound action. Its name,
 * description (the button label) and key binding ("ENTER;SPACE") are answered only for that index.
 */
package norterex;

import org.eclipse.swt.accessibility.AccessibleActionAdapter;
import org.eclipse.swt.accessibility.AccessibleActionEvent;

class ButtonActions extends AccessibleActionAdapter {
	final ToolbarButton button;
	final Action action;

	ButtonActions(ToolbarButton button, Action action) {
		this.button = button;
		this.action = action;
	}

	@Override
	public void getActionCount(AccessibleActionEvent event) {
		event.count = 1;
	}

	@Override
	public void getName(AccessibleActionEvent event) {
		if (event.index == 0) {
			// Localized requests get the capitalized name, and all other requests get the
			// lowercase one.
			event.result = event.localized ? "Press" : "press";
		}
	}

	@Override
	public void getDescription(AccessibleActionEvent event) {
		if (event.index == 0) {
			event.result = button.label;
		}
	}

	@Override
	public void getKeyBinding(AccessibleActionEvent event) {
		if (event.index == 0) {
			event.result = "ENTER;SPACE";
		}
	}

	@Override
	public void doAction(AccessibleActionEvent event) {
		// An out-of-range index or a disabled action leaves result unset, so the caller never sees
		// "OK".
		if (event.index != 0 || !action.isEnabled()) {
			return;
		}
		action.run();
		event.result = "OK";
	}
}

/*
 * Reports the toolbar button to assistive technology as a push button with a "Press" default
 * action. Its state comes from the button's focus, its pressed flag and whether the action is
 * enabled. Each answer is given only for the control itself and never for a child ID.
 */
package norterex;

import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;

class ButtonAccessibility extends AccessibleControlAdapter {
	final ToolbarButton button;
	final Action action;

	ButtonAccessibility(ToolbarButton button, Action action) {
		this.button = button;
		this.action = action;
	}

	@Override
	public void getDefaultAction(AccessibleControlEvent event) {
		if (event.childID == ACC.CHILDID_SELF) {
			event.result = "Press";
		}
	}

	@Override
	public void getRole(AccessibleControlEvent event) {
		if (event.childID == ACC.CHILDID_SELF) {
			event.detail = ACC.ROLE_PUSHBUTTON;
		}
	}

	@Override
	public void getState(AccessibleControlEvent event) {
		if (event.childID != ACC.CHILDID_SELF) {
			return;
		}
		// State is rebuilt from scratch on each query. Focusable is always set, then the other
		// bits are OR-ed in, so a disabled, focused button reports focusable, focused and disabled
		// together.
		event.detail = ACC.STATE_FOCUSABLE;
		if (button.canvas.isFocusControl()) {
			event.detail |= ACC.STATE_FOCUSED;
		}
		if (button.pressed) {
			event.detail |= ACC.STATE_PRESSED;
		}
		if (!action.isEnabled()) {
			event.detail |= ACC.STATE_DISABLED;
		}
	}
}

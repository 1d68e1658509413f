/*
 * Tags a control with a name, storing it as the control's "name" data and reporting it as the
 * accessible name for assistive technology.
 */
package norterex;

import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

final class ControlBinder {
	private ControlBinder() {
	}

	static void bind(@NotNull String name, @NotNull Control control) {
		control.setData("name", name);
		control.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			@Override
			public void getName(AccessibleEvent e) {
				e.result = name;
			}
		});
	}
}

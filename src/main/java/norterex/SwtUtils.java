/*
 * Static helpers that ask a control for its preferred size with no width or height hint, and that
 * set a control's size.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

final class SwtUtils {
	private SwtUtils() {
	}

	@NotNull
	static Point preferredSize(@NotNull Control control) {
		return control.computeSize(SWT.DEFAULT, SWT.DEFAULT);
	}

	static void setSize(@NotNull Control control, @NotNull Point size) {
		control.setSize(size);
	}
}

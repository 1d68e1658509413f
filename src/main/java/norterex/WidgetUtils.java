/*
 * Static helper that gives an SWT control grid layout data with a preferred width and height hint.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

final class WidgetUtils {
	private WidgetUtils() {
	}

	static void setPreferredSize(@NotNull Control control, @NotNull Point size) {
		// Filling and grabbing in both directions lets the control still grow past the hints.
		final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = size.x;
		data.heightHint = size.y;
		control.setLayoutData(data);
	}
}

/*
 * Labelled menu action. Each attach adds a new push item that runs the action when selected, so
 * attaching twice creates two items.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;

final class Popup {
	private final String label;

	Popup(@NotNull String label) {
		this.label = label;
	}

	@NotNull
	String getLabel() {
		return label;
	}

	void attach(@NotNull Menu menu, @NotNull Runnable action) {
		final MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(label);
		item.addListener(SWT.Selection, e -> action.run());
	}
}

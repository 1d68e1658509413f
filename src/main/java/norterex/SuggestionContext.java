/*
 * Each add appends a push item with the label to the wrapped menu, and selecting that item runs
 * the given insert action.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;

/** The menu of suggestions an arguments field offers. */
final class SuggestionContext {
	@NotNull
	private final Menu menu;

	SuggestionContext(@NotNull Menu menu) {
		this.menu = menu;
	}

	void add(@NotNull String label, @NotNull Runnable insert) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(label);
		item.addListener(SWT.Selection, event -> insert.run());
	}
}

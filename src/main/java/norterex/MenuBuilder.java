/*
 * Adds SWT menu items to one Menu from Action objects, one item per call, in call order.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;

final class MenuBuilder {
	private final @NotNull Menu menu;

	MenuBuilder(@NotNull Menu menu) {
		this.menu = menu;
	}

	void add(@NotNull Action action) {
		// A checked action becomes a check item and any other a push item; the selection shown
		// only matters for check items.
		final MenuItem item = new MenuItem(menu, action.isChecked() ? SWT.CHECK : SWT.PUSH);
		item.setText(action.getName());
		item.setEnabled(action.isEnabled());
		item.setSelection(action.isSelected());
		// The action runs on each selection event, but its name, enabled and selected state are
		// copied once, so later changes to the action do not update the item.
		item.addListener(SWT.Selection, e -> action.run());
	}

	void addSeparator() {
		new MenuItem(menu, SWT.SEPARATOR);
	}

	void addDefaultItem(@NotNull Action action) {
		add(action);
		// The item just added is the last one, and it becomes the menu's default item.
		menu.setDefaultItem(menu.getItem(menu.getItemCount() - 1));
	}
}

/*
 * Supplies a table's accessibility names. attach registers a listener that answers the table's own
 * name with the title, and each row's name with getDisplayText of the item at that index. Child
 * ids outside the item list get no name.
 */
package norterex;

import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.jetbrains.annotations.NotNull;

abstract class TableLabelProvider<T> {
	private final @NotNull String title;
	private final @NotNull TableView<T> table;

	TableLabelProvider(@NotNull String title, @NotNull TableView<T> table) {
		this.title = title;
		this.table = table;
	}

	@NotNull
	protected abstract String getDisplayText(@NotNull T item);

	void attach() {
		table.getTable().getAccessible().addAccessibleListener(new AccessibleAdapter() {
			@Override
			public void getName(AccessibleEvent e) {
				if (e.childID == ACC.CHILDID_SELF) {
					e.result = title;
				}
				else if (e.childID >= 0 && e.childID < table.getItems().size()) {
					// getItems returns a copy, so each name lookup copies the item list.
					e.result = getDisplayText(table.getItems().get(e.childID));
				}
			}
		});
	}
}

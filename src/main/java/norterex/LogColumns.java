/*
 * Builds check menu items that toggle the visibility of four log columns held in a ColumnConfig.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

final class LogColumns {
	private final @NotNull ColumnConfig columns;

	LogColumns(@NotNull ColumnConfig columns, @NotNull String key, @NotNull GraphSettings settings, @NotNull CommitSource source) {
		this.columns = columns;
	}

	void fillMenu(@NotNull MenuBuilder menu) {
		// Each toggle reads the column's visibility again when run and flips it, rather than using
		// the value at menu build time.
		for (String column : List.of(ColumnConfig.AUTHOR, ColumnConfig.DATE, ColumnConfig.ID, ColumnConfig.OVERLAPS)) {
			final Action toggle = new Action(column) {
				@Override
				protected void run() {
					columns.setVisible(column, !columns.isVisible(column));
				}
			};
			// setChecked(true) makes MenuBuilder create a check item, and setSelected shows
			// whether the column is visible now.
			toggle.setChecked(true);
			toggle.setSelected(columns.isVisible(column));
			menu.add(toggle);
		}
	}
}

/*
 * Supplies the text of each history table cell by delegating to the owning panel's label formatter
 * under the given column title.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class HistoryLabelProvider extends TableLabelProvider<HistoryRow> {
  final HistoryPanel owner;

  HistoryLabelProvider(final HistoryPanel owner, final String title, final TableView<HistoryRow> table) {
    super(title, table);
    this.owner = owner;
  }

  @Override
  protected @NotNull String getDisplayText(final @NotNull HistoryRow row) {
    return owner.labelFormatter.format(row);
  }
}

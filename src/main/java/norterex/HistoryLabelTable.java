package norterex;

import org.jetbrains.annotations.NotNull;

class HistoryLabelTable extends TableLabelProvider<HistoryRow> {
  final HistoryPanel owner;

  HistoryLabelTable(final HistoryPanel owner, final String title, final TableView<HistoryRow> model) {
    super(title, model);
    this.owner = owner;
  }

  @Override
  protected @NotNull String getDisplayText(final @NotNull HistoryRow row) {
    return owner.labelFormatter.format(row);
  }
}

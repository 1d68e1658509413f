/*
 * Builds the history panel's filter popup, with one FilterMenuItem per FilterMode value, labelled
 * with the snapshot's filter noun and with the current mode selected.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

class FilterMenuProvider implements MenuProvider {
  final HistoryPanel owner;

  FilterMenuProvider(HistoryPanel owner) {
    this.owner = owner;
  }

  @Override
  public @Nullable Header createPopup() {
    // No popup is offered before any snapshot has been stored or when the snapshot has no
    // branches.
    if (this.owner.refSnapshot == null || !this.owner.refSnapshot.hasBranches()) {
      return null;
    }

    String filterTerm = this.owner.refSnapshot.filterTerm().noun();
    return header -> {
      // The mode is read each time the header is filled, not when the popup is created.
      FilterMode currentMode = owner.filterSettings.mode();

      for (var mode : FilterMode.values()) {
        String label = switch (mode) {
          case NONE -> "Don't Show " + filterTerm;
          case ALL -> "Show All " + filterTerm;
          case MINE -> "Show 'My' " + filterTerm + " (involving me)";
          case MINE_AND_UNASSIGNED -> "Show 'My' and Unassigned " + filterTerm;
        };
        var action = new FilterMenuItem(this, label, mode, currentMode);
        header.add(action);
      }
    };
  }
}

/*
 * A checkable filter menu entry: choosing it sets the panel's filter mode to its own fixed mode,
 * then notifies the preference store.
 */
package norterex;

class FilterMenuItem extends Action {
  final FilterMode mode;
  final FilterMode currentMode;
  final FilterMenuProvider owner;

  FilterMenuItem(
      FilterMenuProvider owner,
      String name,
      FilterMode mode,
      FilterMode currentMode) {

    super(name);
    this.owner = owner;
    this.mode = mode;
    this.currentMode = currentMode;
    setEnabled(true);
    setChecked(true);
    // Selected only when this entry's mode equals the mode that was active when the menu was
    // filled.
    setSelected(mode == currentMode);
  }

  @Override
  protected void run() {
    this.owner.owner.filterSettings.setMode(this.mode);
    this.owner.owner.preferences.notifyChanged("settings.preferences");
  }
}

package norterex;

class FilterMenuItem extends Action {
  final FilterMode mode;
  final FilterMode itemMode;
  final FilterMenuProvider owner;

  FilterMenuItem(
      FilterMenuProvider owner,
      String name,
      FilterMode mode,
      FilterMode itemMode) {

    super(name);
    this.owner = owner;
    this.mode = mode;
    this.itemMode = itemMode;
    setEnabled(true);
    setChecked(true);
    setSelected(mode == itemMode);
  }

  @Override
  protected void run() {
    this.owner.owner.filterSettings.setMode(this.mode);
    this.owner.owner.preferences.notifyChanged("settings.preferences");
  }
}

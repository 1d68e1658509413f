package norterex;

class RepoReloadListener implements RepoLoadListener {
  final StdRepoControls controls;

  RepoReloadListener(StdRepoControls controls) {
    this.controls = controls;
  }

  @Override
  public void loadingChanged(boolean reloadPending) {
    EdtRunner.later(() -> {
      this.controls.reloadPending = reloadPending;
      this.controls.refreshToolbar();
    }, this.controls.refBar.getControl());
  }
}

/*
 * Relays repository load events to a StdRepoControls, running each update through EdtRunner on the
 * UI thread tied to the progress panel's control.
 */
package norterex;

class RepoReloadListener implements RepoLoadListener {
  final StdRepoControls controls;

  RepoReloadListener(StdRepoControls controls) {
    this.controls = controls;
  }

  @Override
  public void loadingChanged(boolean reloadPending) {
    EdtRunner.runOnUi(() -> {
      this.controls.reloadPending = reloadPending;
      this.controls.refreshToolbar();
    }, this.controls.progressPanel.getControl());
  }

  @Override
  public void statusLoaded(RepoStatus status, SelectionRequest selection) {
    // anchorUpdate is true whenever the selection request carries any queries.
    EdtRunner.runOnUi(() -> this.controls.updateState(status, selection, !selection.getQueries().isEmpty()), this.controls.progressPanel.getControl());
  }
}

package norterex;

class GraphHistoryListener implements RowFilterListener {
    final StdRepoControls controls;

    GraphHistoryListener(StdRepoControls controls) {
        this.controls = controls;
    }

    @Override
    public void filterChanged(final boolean filterUpdatedByUser) {
        this.controls.graphFilterPanel.setFiltered(filterUpdatedByUser);
    }

    @Override
    public void filterReset() {
        this.controls.graphFilterPanel.refresh();
    }
}

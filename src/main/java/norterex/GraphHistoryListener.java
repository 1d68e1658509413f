/*
 * Forwards row-filter events to the graph filter panel of a StdRepoControls: a change sets its
 * filtered flag, a reset refreshes it.
 */
package norterex;

class GraphHistoryListener implements RowFilterListener {
    final StdRepoControls controls;

    GraphHistoryListener(StdRepoControls controls) {
        this.controls = controls;
    }

    @Override
    public void filterChanged(final boolean active) {
        this.controls.graphFilterPanel.setFiltered(active);
    }

    @Override
    public void filterReset() {
        this.controls.graphFilterPanel.refresh();
    }
}

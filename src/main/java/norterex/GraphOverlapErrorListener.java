/*
 * Handles overlap calculation results for a StdRepoControls: a change clears its graph cache, and
 * a failure shows a fixed error dialog in the stored context suggesting that the overlap column be
 * disabled.
 */
package norterex;

class GraphOverlapErrorListener implements OverlapListener {
    final Context context;
    final StdRepoControls controls;

    GraphOverlapErrorListener(StdRepoControls controls, Context context) {
        this.controls = controls;
        this.context = context;
    }

    @Override
    public void overlapsChanged() {
        this.controls.clearGraphCache();
    }

    @Override
    public void overlapsFailed(final DiffException error) {
        Dialogs.showError("sgStdGraphOverlapError", "Overlaps", "Error calculating overlaps of commits.", "If the error persists, consider disabling overlap calculation by disabling the column in the graph.", false, this.context, new DialogOption[0]);
    }
}

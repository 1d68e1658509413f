/*
 * Wraps a single "Filter" check box in a row-laid-out composite and keeps it in step with a shared
 * FilterState. Ticking the box sets the state active, while refresh and setFiltered push a value
 * back into the box. The graph and branch tree passed to the constructor are not kept.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

final class GraphFilterPanel {
	private final @NotNull Composite control;
	private final @NotNull Button button;
	private final @NotNull FilterState state;

	GraphFilterPanel(@NotNull FilterState state, @NotNull CommitGraph graph, @NotNull BranchTree branchTree, @NotNull Composite parent) {
		this.state = state;
		control = new Composite(parent, SWT.NONE);
		control.setLayout(new RowLayout());
		button = new Button(control, SWT.CHECK);
		button.setText("Filter");
		button.addListener(SWT.Selection, e -> state.setActive(button.getSelection()));
		// Starts the box from the state's current value rather than unticked.
		refresh();
	}

	@NotNull
	Control getControl() {
		return control;
	}

	void setFiltered(boolean filtered) {
		button.setSelection(filtered);
	}

	void refresh() {
		button.setSelection(state.isActive());
	}
}

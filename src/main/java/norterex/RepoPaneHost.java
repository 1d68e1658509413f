/*
 * Owns one composite and lays it out as a row of top-bar controls above a body that spans all
 * columns.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

final class RepoPaneHost {
	private final @NotNull Composite composite;

	RepoPaneHost(@NotNull Composite parent) {
		this.composite = new Composite(parent, SWT.NONE);
	}

	@NotNull
	Composite getComposite() {
		return composite;
	}

	/**
	 * topBar adds its controls and sets the column count through the builder first; the grid gets
	 * that many columns, and the body spans them all and takes the remaining space.
	 * moveBelow(null) makes the body the last child, so the grid places it after the top-bar
	 * controls even if it was created before them.
	 */
	void layout(@NotNull Consumer<LayoutBuilder> topBar, @NotNull Control body) {
		final LayoutBuilder builder = new LayoutBuilder();
		topBar.accept(builder);
		final GridLayout layout = new GridLayout(builder.getColumns(), false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, builder.getColumns(), 1));
		body.moveBelow(null);
		composite.layout(true, true);
	}
}

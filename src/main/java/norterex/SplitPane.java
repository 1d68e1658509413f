/*
 * Vertical sash form whose two panes are created in order, so getLeft is the top pane and getRight
 * the bottom one. create maximizes the first pane, so only that pane shows until the maximized
 * control is changed.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

final class SplitPane extends SashForm {
	private Composite left;
	private Composite right;

	SplitPane(@NotNull Composite parent, int style) {
		super(parent, style);
	}

	@NotNull
	static SplitPane create(@NotNull Composite parent) {
		final SplitPane split = new SplitPane(parent, SWT.VERTICAL);
		split.left = Layouts.createPane(split);
		split.right = Layouts.createPane(split);
		split.setMaximizedControl(split.left);
		return split;
	}

	@NotNull
	Composite getLeft() {
		return left;
	}

	@NotNull
	Composite getRight() {
		return right;
	}
}

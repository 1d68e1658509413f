/*
 * Builds a new two-column grid layout whose columns need not be equal in width, with 16-pixel
 * margins and a 16-pixel horizontal gap.
 */
package norterex;

import org.eclipse.swt.layout.GridLayout;
import org.jetbrains.annotations.NotNull;

final class DialogLayout {
	private DialogLayout() {
	}

	static @NotNull GridLayout get() {
		final GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 16;
		layout.marginHeight = 16;
		layout.horizontalSpacing = 16;
		return layout;
	}
}

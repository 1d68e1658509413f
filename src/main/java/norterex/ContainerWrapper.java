/*
 * Adds a child composite with a fill layout under the given area, so its children share the whole
 * of it.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

final class ContainerWrapper {
	@NotNull
	Composite wrap(@NotNull Composite area) {
		final Composite container = new Composite(area, SWT.NONE);
		container.setLayout(new FillLayout());
		return container;
	}
}

/*
 * Holds the shell given at construction and returns it on request.
 */
package norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

final class UiContext {
	private final Shell shell;

	UiContext(@NotNull Shell shell) {
		this.shell = shell;
	}

	@NotNull
	Shell getShell() {
		return shell;
	}
}

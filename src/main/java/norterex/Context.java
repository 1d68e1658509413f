/*
 * Carries an optional shell for UI work; it counts as available only while that shell exists and
 * is not disposed.
 */
package norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

public final class Context {
	final @Nullable Shell shell;

	Context(@Nullable Shell shell) {
		this.shell = shell;
	}

	boolean isAvailable() {
		return shell != null && !shell.isDisposed();
	}
}

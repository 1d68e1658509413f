/*
 * Runs the handler on the calling thread as soon as it is set.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class DeleteConfirmation {
	void setHandler(@NotNull Runnable handler) {
		handler.run();
	}
}

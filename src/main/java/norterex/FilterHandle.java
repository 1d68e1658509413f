/*
 * Holds at most one filter listener and forwards each fire call to it; when no listener is set,
 * fire does nothing.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

final class FilterHandle {
	private @Nullable FilterChangeListener listener;

	void setListener(@Nullable FilterChangeListener listener) {
		this.listener = listener;
	}

	void fire(boolean active) {
		if (listener != null) {
			listener.filterChanged(active);
		}
	}
}

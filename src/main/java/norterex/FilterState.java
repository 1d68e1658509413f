/*
 * Tracks whether a filter is active and notifies one listener on each setActive call, even when
 * the value stays the same. The mode remains ALL because nothing here changes it, and the branch
 * tree is only stored.
 */
package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class FilterState {
	private final @NotNull BranchTree branchTree;
	private boolean active;
	private @NotNull FilterMode mode = FilterMode.ALL;
	private @Nullable Consumer<Boolean> listener;

	FilterState(@NotNull BranchTree branchTree, boolean active) {
		this.branchTree = branchTree;
		this.active = active;
	}

	void setListener(@NotNull Consumer<Boolean> listener) {
		this.listener = listener;
	}

	boolean isActive() {
		return active;
	}

	@NotNull
	FilterMode getMode() {
		return mode;
	}

	void setActive(boolean active) {
		this.active = active;
		if (listener != null) {
			listener.accept(active);
		}
	}
}

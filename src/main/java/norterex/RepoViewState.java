/*
 * Holds the drag state reported by the view. It starts idle and changes only through setState.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class RepoViewState implements ViewState {
	private DragState state = DragState.IDLE;

	RepoViewState(@NotNull RepoController controller, @NotNull RepoWindow window) {
	}

	@Override
	public @NotNull DragState state() {
		return state;
	}

	void setState(@NotNull DragState state) {
		this.state = state;
	}
}

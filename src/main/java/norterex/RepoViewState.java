package norterex;

import org.jetbrains.annotations.NotNull;

final class RepoViewState implements ViewState {
	private RepoState state = RepoState.IDLE;

	RepoViewState(@NotNull RepoController controller, @NotNull RepoWindow window) {
	}

	@Override
	public @NotNull RepoState state() {
		return state;
	}

	void setState(@NotNull RepoState state) {
		this.state = state;
	}
}

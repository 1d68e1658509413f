package norterex;

import org.jetbrains.annotations.NotNull;

interface ViewState {
	@NotNull
	RepoState state();
}

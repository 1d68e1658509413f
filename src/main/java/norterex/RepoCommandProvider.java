package norterex;

import org.jetbrains.annotations.NotNull;

final class RepoCommandProvider {
	private final DiffStyle diffStyle;

	RepoCommandProvider(@NotNull RepoController controller, @NotNull DiffStyle diffStyle, @NotNull com.syntevo.norterex.AppContext appContext) {
		this.diffStyle = diffStyle;
	}

	@NotNull
	DiffStyle getDiffStyle() {
		return diffStyle;
	}
}

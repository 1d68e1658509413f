/*
 * Keeps the diff style passed at construction and returns it from getDiffStyle.
 */
package norterex;

import com.syntevo.norterex.AppContext;
import org.jetbrains.annotations.NotNull;

final class RepoCommandProvider {
	private final DiffStyle diffStyle;

	RepoCommandProvider(@NotNull RepoController controller, @NotNull DiffStyle diffStyle, @NotNull AppContext appContext) {
		this.diffStyle = diffStyle;
	}

	@NotNull
	DiffStyle getDiffStyle() {
		return diffStyle;
	}
}

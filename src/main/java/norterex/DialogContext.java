/*
 * Wraps VCS info that is never null: from() returns null for null info, and that is the only way
 * to create an instance.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DialogContext {
	private final VcsInfo info;

	private DialogContext(@NotNull VcsInfo info) {
		this.info = info;
	}

	@Nullable
	static DialogContext from(@Nullable VcsInfo info) {
		return info != null ? new DialogContext(info) : null;
	}

	@NotNull
	VcsInfo getInfo() {
		return info;
	}
}

/*
 * Pairs a fixed repository location with a root-state string that starts as null and can change.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RepoContext {
	private final RepoLocation location;
	private @Nullable String rootState;

	RepoContext(@NotNull RepoLocation location) {
		this.location = location;
	}

	@NotNull
	RepoLocation getLocation() {
		return location;
	}

	@Nullable
	String getRootState() {
		return rootState;
	}

	/**
	 * Returns true only when the value differs from the stored one; the first call always returns
	 * true, because the stored null never equals the non-null argument.
	 */
	boolean updateRootState(@NotNull String rootState) {
		if (Objects.equals(this.rootState, rootState)) {
			return false;
		}
		this.rootState = rootState;
		return true;
	}
}

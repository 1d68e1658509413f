/*
 * Callbacks for repository loading: when loading starts or stops, and the loaded status with its
 * selection request.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

interface RepoLoadListener {
	void loadingChanged(boolean loading);

	void statusLoaded(@NotNull RepoStatus status, @NotNull SelectionRequest selection);
}

/*
 * Declares access to a repository handle, a named run under a lock mode, and reading one blob's
 * bytes by index.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// The content a comparison reads, from one repository.
interface ContentProvider {
	@NotNull
	RepoHandle getRepository();

	void runSync(@NotNull String name, @NotNull LockMode lockMode, @NotNull Runnable runnable, @NotNull Context context);

	byte @NotNull [] readBlob(@NotNull ClientEnvironment env, int index, @Nullable Integer maxLineLength) throws DiffException;
}

/*
 * A record of a repository root whose toString shows only the last path element, or "null" for a
 * path without one.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public record RepoLocation(@NotNull Path root) {
	@Override
	public String toString() {
		return String.valueOf(root.getFileName());
	}
}

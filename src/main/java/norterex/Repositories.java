/*
 * Wraps the root path of the repository that RepoTab opens.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public final class Repositories {
	private final Path root;

	public Repositories(@NotNull Path root) {
		this.root = root;
	}

	@NotNull
	Path getRoot() {
		return root;
	}
}

/*
 * Creates one ContentStore for the given root at construction and always hands out that same
 * instance.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

// The object stores of one repository.
final class RepoStores {
	private final ContentStore contentStore;

	RepoStores(@NotNull Path root) {
		contentStore = new ContentStore(root);
	}

	@NotNull
	ContentStore getContentStore() {
		return contentStore;
	}
}

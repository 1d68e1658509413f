/*
 * Describes which files of which commit in which repository are selected; EMPTY has no location,
 * no commit and no files. Each file entry pairs a path with its git status.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

record GraphFilesSelection(@Nullable RepoLocation location, @Nullable RevisionItem commit, @NotNull List<FileEntry> files) {
	record FileEntry(@NotNull String path, @NotNull String status) {
		@NotNull
		String getPath() {
			return path;
		}
	}

	static final GraphFilesSelection EMPTY = new GraphFilesSelection(null, null, List.of());

	@NotNull
	List<FileEntry> getFiles() {
		return files;
	}
}

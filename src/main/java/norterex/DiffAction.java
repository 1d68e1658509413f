/*
 * Works out the commit and file a diff should show from the current selection, and passes both,
 * with the info, to the stored action.
 */
package norterex;

import java.util.List;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

final class DiffAction {
	private final BiConsumer<VcsInfo, DiffTarget> action;

	DiffAction(@NotNull BiConsumer<VcsInfo, DiffTarget> action) {
		this.action = action;
	}

	void perform(@NotNull VcsInfo info) {
		action.accept(info, targetOf(info));
	}

	@NotNull
	static DiffTarget targetOf(@NotNull VcsInfo info) {
		final List<GraphNode> nodes = info.getGraphSelection().getNodes();
		// The file selection's commit wins; otherwise the first selected graph node is used; with
		// neither, commit is null.
		final RevisionItem commit = info.getFileSelection().commit() != null ? info.getFileSelection().commit() : nodes.isEmpty() ? null : nodes.getFirst().getItem();
		final List<GraphFilesSelection.FileEntry> files = info.getFileSelection().getFiles();
		// With no commit, the id falls back to the literal text "HEAD".
		final CommitId id = new CommitId(commit != null ? commit.commitId() : "HEAD");
		// No selected file gives the root key and a null mode; otherwise the first file's path
		// with REGULAR_FILE.
		return new DiffTarget(new FileRevision(id, files.isEmpty() ? ContentKey.ROOT : ContentKey.of(files.getFirst().getPath())), id, files.isEmpty() ? null : FileMode.REGULAR_FILE);
	}
}

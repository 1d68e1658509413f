/*
 * Bundles a repository location with the current graph selection, file selection and revision
 * reference list, all set at construction and returned unchanged.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class VcsInfo {
	private final RepoLocation repository;
	private final GraphSelection graphSelection;
	private final GraphFilesSelection fileSelection;
	private final RefList revisionSelection;

	VcsInfo(@NotNull RepoLocation repository, @NotNull GraphSelection graphSelection, @NotNull GraphFilesSelection fileSelection, @NotNull RefList revisionSelection) {
		this.repository = repository;
		this.graphSelection = graphSelection;
		this.fileSelection = fileSelection;
		this.revisionSelection = revisionSelection;
	}

	@NotNull
	RepoLocation getRepository() {
		return repository;
	}

	@NotNull
	GraphSelection getGraphSelection() {
		return graphSelection;
	}

	@NotNull
	GraphFilesSelection getFileSelection() {
		return fileSelection;
	}

	@NotNull
	RefList getRevisionSelection() {
		return revisionSelection;
	}
}

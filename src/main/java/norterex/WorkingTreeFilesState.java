/*
 * Holds one flag telling whether files or the commit is selected; files initially.
 */
package norterex;

final class WorkingTreeFilesState {
	private boolean filesSelected = true;

	void selectFiles() {
		filesSelected = true;
	}

	void selectCommit() {
		filesSelected = false;
	}

	boolean isFilesSelected() {
		return filesSelected;
	}
}

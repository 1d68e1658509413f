/*
 * Builds the features used by the repository views: popups with fixed labels, diff actions that
 * wrap callbacks, view contributions and one shared menu registry. The selection handler ignores
 * snapshots, every contribution collection is empty, and isVisible always returns true. Only the
 * working-tree and index actions act on their own. They run git add or git reset on the selected
 * files and show an error dialog when git fails.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

final class FeatureFactory {
	/**
	 * One registry per factory, returned by every getMenuRegistry call.
	 */
	private final MenuRegistry menuRegistry = new MenuRegistry();

	@NotNull
	Consumer<RepoSnapshot> createSelectionHandler() {
		return snapshot -> {
		};
	}

	@NotNull
	AgentFeatures createAgentFeatures() {
		return new AgentFeatures();
	}

	@NotNull
	ViewContribution createToolbar(@NotNull String viewId) {
		return new ViewContribution(viewId);
	}

	@NotNull
	ViewContribution createContribution(@NotNull String viewId) {
		return new ViewContribution(viewId);
	}

	@NotNull
	MenuRegistry getMenuRegistry() {
		return menuRegistry;
	}

	@NotNull
	DiffAction createGraphDiffAction(@NotNull BiConsumer<VcsInfo, DiffTarget> action) {
		return new DiffAction(action);
	}

	@NotNull
	DiffAction createGraphFilesDiffAction(@NotNull BiConsumer<VcsInfo, DiffTarget> action) {
		return new DiffAction(action);
	}

	@NotNull
	DiffAction createBranchDiffAction(@NotNull BiConsumer<VcsInfo, DiffTarget> action) {
		return new DiffAction(action);
	}

	@NotNull
	DiffAction createRemoteDiffAction(@NotNull BiConsumer<VcsInfo, DiffTarget> action) {
		return new DiffAction(action);
	}

	@NotNull
	DiffAction createWorkingTreeAction() {
		// Stages the selected files by running git add --all -- followed by each selected path.
		return new DiffAction((info, target) -> git(info, "add", "--all"));
	}

	@NotNull
	DiffAction createIndexAction() {
		// Unstages the selected paths by running git reset -q -- followed by them, which changes
		// only the index.
		return new DiffAction((info, target) -> git(info, "reset", "-q"));
	}

	@NotNull
	DiffAction createWorkingTreeDiffAction() {
		// Builds a new staging action, the same as createWorkingTreeAction.
		return createWorkingTreeAction();
	}

	@NotNull
	Popup createGraphFilesPopup() {
		return new Popup("Show Diff");
	}

	@NotNull
	Popup createWorkingTreePopup() {
		return new Popup("Stage");
	}

	@NotNull
	Popup createIndexPopup() {
		return new Popup("Unstage");
	}

	@NotNull
	Popup createWorkingTreeDiffPopup() {
		return new Popup("Stage");
	}

	@NotNull
	Popup createBranchPopup() {
		return new Popup("Show Diff");
	}

	@NotNull
	Popup createRemotePopup() {
		return new Popup("Show Diff");
	}

	@NotNull
	Popup createStashPopup() {
		return new Popup("Apply Stash");
	}

	@NotNull
	Collection<ViewContribution> createCommitContributions(@NotNull CommitPanel commitPanel, @NotNull UiContext uiContext) {
		return List.of();
	}

	@NotNull
	Collection<ViewContribution> createCommitPanelContributions(@NotNull WorkingTreeCommitPanel commitPanel) {
		return List.of();
	}

	@NotNull
	Collection<ViewContribution> createGraphFilesContributions(@NotNull GraphFilesModel model, @NotNull UiContext uiContext) {
		return List.of();
	}

	boolean isVisible(@NotNull ViewContribution contribution) {
		return true;
	}

	/**
	 * The -- makes git treat every later argument as a path, even one starting with a dash. With
	 * no files selected, no paths follow, and git applies the command to the whole repository.
	 */
	private static void git(@NotNull VcsInfo info, @NotNull String... command) {
		final List<String> args = new ArrayList<>(List.of(command));
		args.add("--");
		info.getFileSelection().getFiles().forEach(file -> args.add(file.getPath()));
		try {
			// Git.run adds core.quotepath=off and throws IOException on a non-zero exit, and that
			// message is shown in the dialog below.
			Git.run(info.getRepository().root(), args.toArray(String[]::new));
		}
		catch (IOException ex) {
			// Falls back to the first shell when none is active. This assumes a current display
			// and at least one shell, so it must run on the UI thread.
			final Shell shell = Display.getCurrent().getActiveShell();
			final MessageBox box = new MessageBox(shell != null ? shell : Display.getCurrent().getShells()[0], SWT.ICON_ERROR | SWT.OK);
			box.setText("Git");
			box.setMessage(ex.getMessage());
			box.open();
		}
	}
}

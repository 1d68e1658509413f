/*
 * Builds one repository tab. It inserts a tab item at the front of the folder, creates the app
 * context, mode controller, window and controller, wires the browse action, activates the
 * controller and selects the tab. The title starts as the folder name; the host controller later
 * sets it to the location plus the root state. Disposing the tab item disposes the controller's
 * resources and then the window.
 */
package norterex;

import java.nio.file.Path;

import com.syntevo.norterex.AppContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class RepoTab {
	/**
	 * Polling interval in milliseconds for the PollScheduler: 3000 ms, that is every 3 seconds.
	 */
	static final int POLL_MILLIS = 3000;

	final RepoWindow window;
	final RepoController controller;
	final ModeController modeController;
	final AppContext appContext;

	RepoTab(@NotNull CTabFolder tabs, @NotNull Path repository, @Nullable RepoInitKind initKind, @NotNull AgentsTab agentsTab) {
		// Index 0 inserts the new tab before all existing tabs.
		final CTabItem item = new CTabItem(tabs, SWT.NONE, 0);
		item.setText(String.valueOf(repository.getFileName()));
		final UiContext uiContext = new UiContext(tabs.getShell());
		appContext = new AppContext(new Repositories(repository), LicenseServer.query(), new Theme("repository"), new Fonts(), agentsTab);
		modeController = new ModeController(new PollScheduler(tabs.getDisplay(), POLL_MILLIS));
		window = new RepoWindow(tabs, modeController);
		item.setControl(window.getControl());
		final HostController hostController = new HostController(context -> {
			// The callback can run after the tab has been closed, so the text is written only
			// while the item still exists.
			if (!item.isDisposed()) {
				// Without a root state the title is just the location's folder name; with one, " -
				// " and the state are appended.
				item.setText(context.getLocation() + (context.getRootState() != null ? " - " + context.getRootState() : ""));
			}
		}, uiContext, appContext.getHostingAccounts());
		controller = new RepoController(new RepoContext(new RepoLocation(repository)), initKind, window, appContext, hostController, modeController,
			new FeatureFactory(), new RepoSettings(), new ViewOptions(), new TaskContext(), new RefsContext(), new GraphContext(), new RevisionContext(),
			new FileContext(), new CredentialStore());
		// The selection model is read when the button is clicked, not when the action is set.
		window.setBrowseAction(() -> controller.selectionModel.browse());
		controller.setActive(true);
		controller.refreshSelection();
		tabs.setSelection(item);
		// On close, the controller's resources are released before the window's widgets are
		// disposed.
		item.addListener(SWT.Dispose, e -> {
			controller.disposeAll();
			window.getControl().dispose();
		});
	}
}

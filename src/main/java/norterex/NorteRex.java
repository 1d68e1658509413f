/*
 * Starts the application. It opens a tab host for the repository named by the first argument, or
 * the current directory, and adds the agents and repository tabs plus Settings and Help menus. It
 * then runs the SWT event loop until the shell is disposed. When the path lies in no work tree,
 * the repository tab inits a repository, or clones the second argument if one is given. Update
 * checks run on a daemon thread; the automatic check runs at startup unless one ran recently.
 */
package norterex;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;

public final class NorteRex {
	public static void main(String[] args) {
		final Display display = new Display();
		final TabHost host = open(display, args);
		// Sleeps whenever no event is waiting, and exits when the main shell is disposed.
		while (!host.shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	static @NotNull TabHost open(@NotNull Display display, String @NotNull [] args) {
		Path repository = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
		// A second argument selects cloning. That choice matters only if no work tree is found
		// below.
		RepoInitKind initKind = args.length > 1 ? RepoInitKind.cloning : RepoInitKind.initing;
		try {
			repository = RepositoryLocation.of(repository).root();
			// A found work tree resets initKind to null, so neither init nor clone runs, and the
			// path becomes the tree's root.
			initKind = null;
		}
		catch (IOException outsideAnyWorkTree) {
		}
		final TabHost host = new TabHost(display, repository);
		final SettingsNode settings = SettingsNode.root();
		final UpdateSettings updateSettings = new UpdateSettings(settings.resolve("update"), new ChannelSet(List.of()));
		final Context context = new Context(host.shell);
		// The agents tab is created while the arguments to this constructor are evaluated, so it
		// exists before the repository tab. It also sets host.sessionsLoader, which the init and
		// clone calls below use.
		final RepoTab repoTab = new RepoTab(host.tabs, repository, initKind, openAgentsTab(host, settings, repository));
		if (initKind == RepoInitKind.initing) {
			repoTab.controller.startInit(host.sessionsLoader).run();
		}
		else if (initKind == RepoInitKind.cloning) {
			repoTab.controller.startClone(host.sessionsLoader).clone(args[1]);
		}
		host.repoTab = repoTab;
		host.commitRevealer = commit -> {
			// Selects the first tab before revealing the commit in the repository tab.
			host.tabs.setSelection(0);
			repoTab.controller.revealCommit(new CommitRef(commit), true);
		};

		final MenuItem helpItem = new MenuItem(host.menuBar, SWT.CASCADE);
		helpItem.setText("&Help");
		final Menu help = new Menu(host.shell, SWT.DROP_DOWN);
		helpItem.setMenu(help);
		// Passing manual=true here makes a missing update server show an error.
		final Runnable manualCheck = () -> checkForUpdates(true, updateSettings, context);
		addItem(help, "Check for &Updates", manualCheck);
		addItem(help, "&About NorteRex", () -> new AboutDialog(LicenseServer.query(), info -> "No licence is installed for NorteRex " + info.getName() + ".",
				manualCheck, settings, context).open());

		host.shell.open();
		if (!updateSettings.wasCheckedRecently(Build.get())) {
			checkForUpdates(false, updateSettings, context);
		}
		return host;
	}

	static void checkForUpdates(boolean manual, @NotNull UpdateSettings settings, @NotNull Context context) {
		final String baseUrl = PropertyFlags.getProperty(UpdateConfig.BASE_URL_KEY);
		// With no server configured, only a manual check reports it; the automatic check stays
		// silent.
		if (baseUrl == null) {
			if (manual) {
				Dialogs.showError("dgUpdateError", "Check for Updates", "No update server is set.", "Set " + UpdateConfig.BASE_URL_KEY + ".", false, context);
			}
			return;
		}
		try {
			final UpdateCheck check = UpdateCheck.create(manual, AuthInfo.NONE, new Connector(), Map.of("build", String.valueOf(Build.get().getBuild())),
					new UpdateNotifier(manual, context), new UpdateConfig(settings, baseUrl, System.getProperty("user.name")), null);
			final Thread thread = new Thread(check, "update-check");
			// As a daemon thread, the check does not keep the JVM running after the event loop
			// ends.
			thread.setDaemon(true);
			thread.start();
		}
		catch (MalformedURLException | IllegalArgumentException e) {
			Dialogs.showError("dgUpdateError", "Check for Updates", "The update server URL is not valid.", e.getMessage(), false, context);
		}
	}

	private static void addItem(@NotNull Menu menu, @NotNull String text, @NotNull Runnable action) {
		final MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.addListener(SWT.Selection, e -> action.run());
	}

	static @NotNull AgentsTab openAgentsTab(@NotNull TabHost host, @NotNull SettingsNode settings, @NotNull Path repository) {
		// A cached pool of daemon threads named norterex-worker is shared by the service hub, the
		// task runner and the preferences dialog.
		final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
			final Thread thread = new Thread(runnable, "norterex-worker");
			thread.setDaemon(true);
			return thread;
		});
		final AgentRuntime runtime = AgentRuntime.create(settings);
		runtime.open(repository, new Context(host.shell));
		final AgentStore store = new AgentStore(runtime);
		final AgentsTab tab = new AgentsTab(new ServiceHub(executor, new Theme("agents"), settings, runtime), new SessionSelection(), host,
				store, new TaskRunner(executor));
		tab.getAgentPanel().openRun(store);
		// Index 0 places Settings first in the menu bar. Help is added later, after it.
		final MenuItem settingsItem = new MenuItem(host.menuBar, SWT.CASCADE, 0);
		settingsItem.setText("&Settings");
		final Menu settingsMenu = new Menu(host.shell, SWT.DROP_DOWN);
		settingsItem.setMenu(settingsMenu);
		addItem(settingsMenu, "&Preferences...", () -> AgentPreferencesDialog.open(host.shell, runtime, executor));
		final List<AgentBackend> agents = runtime.getAgents().getBackends();
		// Opens the repository and shows its sessions for the first agent backend. The refresher
		// reloads the same way for the session it is handed. With no backends nothing is shown,
		// and an IOException is ignored.
		host.sessionsLoader = () -> {
			try {
				final RepoHandle repo = RepoHandle.open(repository);
				if (!agents.isEmpty()) {
					tab.showSession(repo, agents.getFirst(), store.loadSessions(repo), null, new SessionRefresher() {
						@Override
						public void refresh(@NotNull RepoHandle session) {
							tab.showSession(session, agents.getFirst(), store.loadSessions(session), null, this);
						}
					});
				}
			}
			catch (IOException ignored) {
			}
		};
		// Loads the sessions once right away. The loader is stored on the host so it can run again
		// later.
		host.sessionsLoader.run();
		return tab;
	}
}

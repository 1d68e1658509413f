/*
 * Holds one shared instance of each application-wide service and setting and hands it out through
 * getters, so every caller that asks this context for, say, its scheduler or message bus gets the
 * same object. Most of these objects are created by field initializers when the context is built.
 * The repositories, license, theme, fonts and agents tab come from the caller. The AppServices
 * bundle is built in the constructor because it needs the agents tab's note store, which a field
 * initializer cannot reach. There are no setters, so every reference stays fixed for the context's
 * lifetime.
 */
package com.syntevo.norterex;

import norterex.*;
import org.jetbrains.annotations.NotNull;

public final class AppContext {
	private final Prefs preferences = new Prefs();
	private final PreferencesStore preferencesStore = new PreferencesStore();
	private final Repositories repositories;
	private final Contributions contributions = new Contributions();
	private final LicenseInfo license;
	private final Theme theme;
	private final Fonts fonts;
	private final FeatureHost featureHost = new FeatureHost();
	private final TimeDispatcher timeDispatcher = new TimeDispatcher();
	private final Scheduler scheduler = new Scheduler();
	private final EditorSettings editorSettings = new EditorSettings();
	private final ActionRegistry actionRegistry = new ActionRegistry();
	private final RepoRegistry repoRegistry = new RepoRegistry();
	private final DiffTools diffTools = new DiffTools();
	private final StatusService statusService = new StatusService();
	private final FileMonitor fileMonitor = new FileMonitor();
	private final Avatars avatars = new Avatars();
	private final UserSettings userSettings = new UserSettings();
	private final CommitFormatter commitFormatter = new CommitFormatter();
	private final NetworkService networkService = new NetworkService();
	private final ProxySettings proxySettings = new ProxySettings();
	private final HostingAccounts hostingAccounts = new HostingAccounts();
	private final MessageBus messageBus = new MessageBus();
	private final ActivityLog eventLog = new ActivityLog();
	private final AppServices services;
	private final AgentsTab agentsTab;

	/**
	 * The five arguments are stored as given. Together with the field initializers they fix every
	 * object this context will ever return.
	 */
	public AppContext(@NotNull Repositories repositories, @NotNull LicenseInfo license, @NotNull Theme theme, @NotNull Fonts fonts,
	                  @NotNull AgentsTab agentsTab) {
		this.repositories = repositories;
		this.license = license;
		this.theme = theme;
		this.fonts = fonts;
		this.agentsTab = agentsTab;
		// Pairs a new PreferenceStore with the note store the agents tab returns at this moment.
		// If a later call to the tab's getNoteStore returned another object, the bundle would not
		// see it.
		this.services = new AppServices(new PreferenceStore(), agentsTab.getNoteStore());
	}

	public @NotNull Prefs getPreferences() {
		return preferences;
	}

	public @NotNull PreferencesStore getPreferencesStore() {
		return preferencesStore;
	}

	public @NotNull Repositories getRepositories() {
		return repositories;
	}

	public @NotNull Contributions getContributions() {
		return contributions;
	}

	public @NotNull LicenseInfo getLicense() {
		return license;
	}

	public @NotNull Theme getTheme() {
		return theme;
	}

	public @NotNull Fonts getFonts() {
		return fonts;
	}

	public @NotNull FeatureHost getFeatureHost() {
		return featureHost;
	}

	public @NotNull TimeDispatcher getTimeDispatcher() {
		return timeDispatcher;
	}

	public @NotNull Scheduler getScheduler() {
		return scheduler;
	}

	public @NotNull EditorSettings getEditorSettings() {
		return editorSettings;
	}

	public @NotNull ActionRegistry getActionRegistry() {
		return actionRegistry;
	}

	public @NotNull RepoRegistry getRepoRegistry() {
		return repoRegistry;
	}

	public @NotNull DiffTools getDiffTools() {
		return diffTools;
	}

	public @NotNull StatusService getStatusService() {
		return statusService;
	}

	public @NotNull FileMonitor getFileMonitor() {
		return fileMonitor;
	}

	public @NotNull Avatars getAvatars() {
		return avatars;
	}

	public @NotNull UserSettings getUserSettings() {
		return userSettings;
	}

	public @NotNull CommitFormatter getCommitFormatter() {
		return commitFormatter;
	}

	public @NotNull NetworkService getNetworkService() {
		return networkService;
	}

	public @NotNull ProxySettings getProxySettings() {
		return proxySettings;
	}

	public @NotNull HostingAccounts getHostingAccounts() {
		return hostingAccounts;
	}

	public @NotNull MessageBus getMessageBus() {
		return messageBus;
	}

	public @NotNull ActivityLog getEventLog() {
		return eventLog;
	}

	/**
	 * Returns the bundle made in the constructor, the only held object whose construction depends
	 * on another constructor argument.
	 */
	public @NotNull AppServices getServices() {
		return services;
	}

	public @NotNull AgentsTab getAgentsTab() {
		return agentsTab;
	}
}

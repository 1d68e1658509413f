/*
 * Bundles the objects the commit graph views share: a ref catalog, a commit source, a
 * configuration and settings store with default graph options, column and tree settings, and one
 * background thread. The preference and note stores come from the caller. Everything else is
 * created with the bundle, and each getter returns the same instance on every call.
 */
package com.syntevo.norterex;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import norterex.ColumnConfig;
import norterex.CommitSource;
import norterex.Configuration;
import norterex.Context;
import norterex.GraphOptions;
import norterex.GraphSettings;
import norterex.NoteStore;
import norterex.OverlapCalculator;
import norterex.PreferenceStore;
import norterex.RefCatalog;
import norterex.SettingsStore;
import norterex.TreeSettings;
import org.jetbrains.annotations.NotNull;

public final class AppServices {
	private final RefCatalog refCatalog = new RefCatalog();
	private final CommitSource commitSource = new CommitSource();
	private final Configuration configuration = new Configuration(new GraphOptions(true));
	private final SettingsStore settingsStore = new SettingsStore(new GraphSettings());
	private final ColumnConfig columnConfig = new ColumnConfig();
	private final TreeSettings treeSettings = new TreeSettings();
	/**
	 * A single daemon platform thread named graph-services runs submitted tasks one at a time, in
	 * submission order. Because it is a daemon thread, it does not keep the JVM alive.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> Thread.ofPlatform().daemon().name("graph-services").unstarted(r));
	private final @NotNull PreferenceStore preferences;
	private final @NotNull NoteStore noteStore;

	public AppServices(@NotNull PreferenceStore preferences, @NotNull NoteStore noteStore) {
		this.preferences = preferences;
		this.noteStore = noteStore;
	}

	public @NotNull RefCatalog getRefCatalog() {
		return refCatalog;
	}

	public @NotNull CommitSource getCommitSource() {
		return commitSource;
	}

	public @NotNull PreferenceStore getPreferences() {
		return preferences;
	}

	public @NotNull NoteStore getNoteStore() {
		return noteStore;
	}

	public @NotNull Configuration getConfiguration() {
		return configuration;
	}

	public @NotNull SettingsStore getSettingsStore() {
		return settingsStore;
	}

	/**
	 * Handed out only as an Executor, so through this type callers can submit work but cannot shut
	 * the thread down.
	 */
	public @NotNull Executor getExecutor() {
		return executor;
	}

	public @NotNull ColumnConfig getColumnConfig() {
		return columnConfig;
	}

	public @NotNull TreeSettings getTreeSettings() {
		return treeSettings;
	}

	public @NotNull OverlapCalculator getOverlapCalculator(boolean loadedOnly, Context context) {
		return OverlapCalculator.sharedPaths();
	}
}

/*
 * Holds the shared executor, theme, settings node and agent runtime given at construction, plus
 * its own progress service, and hands them out through getters.
 */
package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

final class ServiceHub {
	private final @NotNull Executor executor;
	private final @NotNull Theme theme;
	private final @NotNull SettingsNode settings;
	private final @NotNull AgentRuntime runtime;
	private final @NotNull ProgressService progressService = new ProgressService();

	ServiceHub(@NotNull Executor executor, @NotNull Theme theme, @NotNull SettingsNode settings, @NotNull AgentRuntime runtime) {
		this.executor = executor;
		this.theme = theme;
		this.settings = settings;
		this.runtime = runtime;
	}

	@NotNull
	AgentRuntime getRuntime() {
		return runtime;
	}

	@NotNull
	Executor getExecutor() {
		return executor;
	}

	@NotNull
	Theme getTheme() {
		return theme;
	}

	@NotNull
	SettingsNode getSettings() {
		return settings;
	}

	/**
	 * Returns the same executor as getExecutor.
	 */
	@NotNull
	Executor getTaskBackend() {
		return executor;
	}

	@NotNull
	ProjectContext getProjectContext() {
		// Always the shared default context; nothing here depends on the hub's own fields.
		return ProjectContext.DEFAULT;
	}

	@NotNull
	ProgressService getProgressService() {
		return progressService;
	}

	/**
	 * Builds a new DeleteServices on each call from the runtime's cleanup and a callback that does
	 * nothing.
	 */
	@NotNull
	DeleteServices getDeleteServices() {
		return new DeleteServices(runtime.getCleanup(), () -> {
		});
	}
}

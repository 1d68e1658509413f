package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

final class ServiceHub {
	private final @NotNull Executor executor;
	private final @NotNull Theme theme;
	private final @NotNull FileLocation settings;

	ServiceHub(@NotNull Executor executor, @NotNull Theme theme, @NotNull FileLocation settings) {
		this.executor = executor;
		this.theme = theme;
		this.settings = settings;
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
	FileLocation getSettings() {
		return settings;
	}
}

package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What Codex auto-detection found: the settings to apply, or a message why there are none. */
record DetectionOutcome(@Nullable ServerLaunchSpec spec, @Nullable StatusMessage status) {
	boolean hasSettings() {
		return spec != null;
	}

	@NotNull
	Path getPath() {
		return Preconditions.checkNotNull(spec).path();
	}

	@NotNull
	String getArguments() {
		return Preconditions.checkNotNull(spec).arguments();
	}

	@NotNull
	String getModel() {
		return Preconditions.checkNotNull(spec).model();
	}

	@Nullable
	String getEffort() {
		return spec != null ? spec.effort() : null;
	}

	@Nullable
	String getMessageId() {
		return status != null ? status.id() : null;
	}

	@Nullable
	String getMessage() {
		return status != null ? status.message() : null;
	}

	@Nullable
	String getDetails() {
		return status != null ? status.details() : null;
	}
}
